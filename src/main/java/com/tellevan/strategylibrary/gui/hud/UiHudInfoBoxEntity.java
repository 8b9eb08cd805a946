package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Unit;

/**
 * The HUD box with the selected unit's details.
 */
public class UiHudInfoBoxEntity {
	final GameForm gameForm;

	public UiHudInfoBoxEntity(Unit unit, GameForm gameForm) {
		this.gameForm = gameForm;
		if (unit != null) showUnitInfo(unit);
		else hide();
	}

	public void showUnitInfo(Unit unit) {
		throw new UnsupportedOperationException("game");
	}

	public void hide() {
		throw new UnsupportedOperationException("game");
	}
}
