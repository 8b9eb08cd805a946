package com.tellevan.strategylibrary;

/**
 * While a waypoint mode is on, the next map tap picks a waypoint for one unit (SINGLE), for the
 * selected units (MULTI), or the tile to put a unit on in the map editor (MAP_EDITOR_UNIT_PUT).
 * The HUD bar tells the player what the tap will do.
 */
public class WaypointModeHandler {

	public enum EWaypointModeHandlerModes {
		NONE, SINGLE, MULTI, MAP_EDITOR_UNIT_PUT
	}

	final GameForm gameForm;
	public EWaypointModeHandlerModes mode = EWaypointModeHandlerModes.NONE;
	public Unit unit;

	public WaypointModeHandler(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	public boolean isWayPointMode() {
		return mode != EWaypointModeHandlerModes.NONE;
	}

	public void setWaypointMode(EWaypointModeHandlerModes mode, Unit unit) {
		this.mode = mode;
		this.unit = unit;
		GameFormHud.EHudCurrrentAction action = GameFormHud.EHudCurrrentAction.NONE;
		if (mode == EWaypointModeHandlerModes.SINGLE || mode == EWaypointModeHandlerModes.MULTI) action = GameFormHud.EHudCurrrentAction.WAYPOINT;
		else if (mode == EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT) action = GameFormHud.EHudCurrrentAction.MAP_EDITOR_UNIT_PUT;
		gameForm.gameFormHud.showHideHudCurrrentAction(action);
	}
}
