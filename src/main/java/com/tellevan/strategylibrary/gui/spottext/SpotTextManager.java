package com.tellevan.strategylibrary.gui.spottext;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

/**
 * Short texts and debug lines shown for a while over the map or on the HUD, placed by the
 * layout's TX_SPOT_* text definitions.
 */
public class SpotTextManager {
	final GameForm gameForm;

	public SpotTextManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	public void showTextForAbilities(String text) {
		throw new UnsupportedOperationException("game");
	}

	public void showTextForUnits(IMapUiConnector.ETextType ttype, String text, Unit unit) {
		throw new UnsupportedOperationException("game");
	}

	public void showTextForUnits(IMapUiConnector.ETextType ttype, String text, Unit unit, float seconds) {
		throw new UnsupportedOperationException("game");
	}

	public void showTextForLocation(IMapUiConnector.ETextType ttype, String text, WorldMap.TileLocation loc, float seconds) {
		throw new UnsupportedOperationException("game");
	}

	public void showTextForPlayerEmulationStatus(String text) {
		throw new UnsupportedOperationException("game");
	}

	public void showTextForPlayerEmulationFrontMessage(String text) {
		throw new UnsupportedOperationException("game");
	}

	public void showDebugLine(WorldMap.TileLocation from, WorldMap.TileLocation to, float seconds, int color) {
		throw new UnsupportedOperationException("game");
	}

	public void showDebugLine(int x1, int y1, int x2, int y2, int lineWidth, float seconds, int color) {
		throw new UnsupportedOperationException("game");
	}
}
