/*
 * Shows the selected unit's details in a box on the HUD. The first showUnitInfo creates the
 * rectangle and its text and attaches them to hudContent; later calls only rewrite the text. hide
 * only makes the box invisible. When the constructor gets a null unit, nothing is created until
 * showUnitInfo runs.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.Unit;

import org.andengine.engine.Engine;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.text.Text;

/**
 * The HUD box with the selected unit's details.
 */
public class UiHudInfoBoxEntity {
	final GameForm gameForm;
	Rectangle box;
	Text text;

	public UiHudInfoBoxEntity(Unit unit, GameForm gameForm) {
		this.gameForm = gameForm;
		if (unit != null) showUnitInfo(unit);
		else hide();
	}

	/**
	 * Name, owner, hit points, power, and the moves and actions left, bottom left on the HUD.
	 */
	public void showUnitInfo(Unit unit) {
		// The lock is held across creating, attaching and updating the entities, so the update
		// thread never sees them half-built.
		Engine.EngineLock lock = gameForm.getEngineCustom().getEngineLock();
		lock.lock();
		if (box == null) {
			// A box 160 by 70 at the left edge, with its top at CAMERA_HEIGHT - 101, so its bottom
			// sits 31 pixels above the camera bottom.
			box = new Rectangle(0, GameForm.CAMERA_HEIGHT - 31 - 70, 160, 70, gameForm.getVertexBufferObjectManager());
			box.setColor(0f, 0f, 0f, 0.6f);
			text = new Text(4, 4, gameForm.mFont, "", gameForm.getVertexBufferObjectManager());
			text.setScaleCenter(0, 0);
			text.setScale(0.6f);
			box.attachChild(text);
			gameForm.hudContent.attachChild(box);
		}
		// A unit without a player shows an empty owner.
		String owner = unit.getPlayer() == null ? "" : unit.getPlayer().name;
		// The nine arguments follow the format string's order: name, owner, hp of max, power,
		// movement left of range, and actions left of max.
		text.setText(String.format(Lang.getString(R.string.game_unit_info_box), unit.name(), owner, Math.round(unit.hp), Math.round(unit.hpMax),
				Math.round(unit.power), unit.getRemainingMovement(), unit.getMovementRange(), unit.getRemainingActionCount(), unit.maxActionCount));
		box.setVisible(true);
		lock.unlock();
	}

	public void hide() {
		if (box != null) box.setVisible(false);
	}
}
