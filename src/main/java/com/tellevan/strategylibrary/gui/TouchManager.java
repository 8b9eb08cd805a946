package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;

import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;

/**
 * Map taps: selection, targets and the tasks they post; pinch zoom and long taps for waypoints.
 */
public class TouchManager implements IOnSceneTouchListener {
	public GameForm gameForm;
	public boolean isPinchZooming;

	public TouchManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		throw new UnsupportedOperationException("actions");
	}

	/** Whether a long tap at these scene coordinates may set a waypoint. */
	public boolean isWaypointEntryNeeded(float x, float y) {
		throw new UnsupportedOperationException("actions");
	}

	/**
	 * Moves the unit along the confirmed path; the path's length is taken from its movement.
	 */
	public void clickMoveConfirm(HighLightConfirmMove conf) {
		Unit unit = conf.uiUnit.unit;
		BasicTaskToPost task = new BasicTaskToPost(1, unit, conf.row, conf.column, true);
		task.hLightPath = conf.path;
		task.movementToGiveBack = Math.max(0, unit.getRemainingMovement() - conf.path.length);
		gameForm.ui.hideHightlightAndPath();
		gameForm.ui.postBasicTask(task, false, true);
	}
}
