package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.Shape;
import org.andengine.util.color.Color;

/**
 * Manager for shoot range. Begins with start, adds unit with next and finishes with finish.
 *
 */
class ShootRangeManager {


	/**
	 * Shapes are pooled: start resets the count, setNext reuses or adds one, and finish hides the
	 * surplus. Shapes are never detached, only hidden.
	 */
	ArrayList<Shape> hShootRangeShapes;
	Color hColor = new Color(1, 0, 0, 0.2f);
	private Ui ui;
	int usedShapes;

	public ShootRangeManager(Ui ui) {
		this.ui = ui;
		hShootRangeShapes = new ArrayList<Shape>();
	}

	public void start() {
		usedShapes = 0;
	}

	/**
	 * Passing engineLock false leaves locking to the caller.
	 */
	public void setNext(int row, int column, boolean engineLock) {
		Engine.EngineLock engLock = null;
		if (engineLock) {
			engLock = ui.getMf().getEngineCustom().getEngineLock();
			engLock.lock();
		}

		Shape sprite; // adds one more rectangle.
		if (usedShapes == hShootRangeShapes.size()) { // if full, get from
			// main
			sprite = ui.getHighlightShape();
			sprite.setColor(hColor);
			hShootRangeShapes.add(sprite);
			ui.layerHighlightShootRange.attachChild(sprite);
		} else { // get from id.
			sprite = hShootRangeShapes.get(usedShapes);
		}
		Shape rect = sprite;
		// Offset from the tile corner by the border width.
		rect.setPosition(
				Ui.toScene(column) + Defines.HIGHLIGHT_BORDERLINE_WIDTH,
				Ui.toScene(row) + Defines.HIGHLIGHT_BORDERLINE_WIDTH);
		rect.setVisible(true);
		if (engineLock) {
			engLock.unlock();
		}
		usedShapes++;
	}

	public void finish() {
		for (int i = usedShapes; i < hShootRangeShapes.size(); i++) {
			// if sized bigger than needed
			hShootRangeShapes.get(i).setVisible(false);
		}
	}

}
