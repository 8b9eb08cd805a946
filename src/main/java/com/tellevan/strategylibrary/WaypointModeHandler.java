package com.tellevan.strategylibrary;

/**
 * While a waypoint mode is on, the next map tap picks a waypoint for one unit (SINGLE), for the
 * selected units (MULTI), the tile to put a unit on in the map editor (MAP_EDITOR_UNIT_PUT), or
 * the tile a game message tells of (MESSAGE_SPOT).
 * The HUD bar tells the player what the tap will do.
 */
public class WaypointModeHandler {

	public enum EWaypointModeHandlerModes {
		NONE, SINGLE, MULTI, MAP_EDITOR_UNIT_PUT, MESSAGE_SPOT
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
		else if (mode == EWaypointModeHandlerModes.MESSAGE_SPOT) action = GameFormHud.EHudCurrrentAction.MESSAGESPOT;
		gameForm.gameFormHud.showHideHudCurrrentAction(action);
	}
}
