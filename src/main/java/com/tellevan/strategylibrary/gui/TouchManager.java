/*
 * Handles touches on the game map. In build-confirmation mode, a floating building is dragged and
 * is built when released on a valid spot. Otherwise each event goes to pinch zoom, then to the
 * hold detector, then to drag scrolling (or, under the editor's scroll lock, to painting each tile
 * crossed). Only a finger lift that did not scroll reaches the tap handling. That handling tries,
 * in order, editor mode, long taps, path confirmation markers, the waypoint modes, the selected
 * unit's highlight tiles, and finally selecting or clearing a unit. The fields carry state from
 * one event of a gesture to the next.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.BuildConfirmationHandler;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;

import android.view.MotionEvent;

import org.andengine.entity.IEntity;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;

import java.util.ArrayList;

/**
 * Map taps: selection, targets and the tasks they post; pinch zoom and long taps for waypoints.
 */
public class TouchManager implements IOnSceneTouchListener {
	public GameForm gameForm;
	/**
	 * Set and cleared by pinchZoom; while true, one-finger events do nothing else.
	 */
	public boolean isPinchZooming;
	/**
	 * Created on the first event and kept for this manager's life.
	 */
	TouchHoldManager touchHoldManager;
	/** the floating building or effect is being dragged */
	boolean isDraggingFloating;
	/** where the finger went down on the screen, and whether it has dragged the map since */
	float downX, downY;
	/**
	 * Once true, the lift that ends this gesture acts on no tile.
	 */
	boolean isScrolling;
	/** the distance of the two fingers and the zoom when the pinch began */
	float pinchStartDistance, pinchStartZoom;
	/** the last tile a drag under the editor's scroll lock went over */
	int dragRow, dragColumn;

	public TouchManager(GameForm gameForm) {
		this.gameForm = gameForm;
	}

	/**
	 * A finger lifted on a tile acts on it (a long tap sets the selected unit's waypoint); a
	 * floating building or effect follows the finger while dragged.
	 */
	@Override
	public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
		if (touchHoldManager == null) touchHoldManager = new TouchHoldManager(this);
		float x = pSceneTouchEvent.getX(), y = pSceneTouchEvent.getY();
		BuildConfirmationHandler bch = gameForm.buildConfirmationHandler;
		if (bch.isBuildConfirmationMode) {
			// Only touch areas whose user data is a BuildConfirmationHandler count as the floating
			// building.
			ITouchArea floating = touchAreaAt(pScene, x, y, BuildConfirmationHandler.class);
			if (pSceneTouchEvent.isActionDown()) {
				// A drag begins only when the finger goes down on the floating building itself.
				isDraggingFloating = floating != null;
				if (isDraggingFloating) bch.grabbed();
			} else if (!pSceneTouchEvent.isActionUp()) {
				if (isDraggingFloating) bch.moveToPosition(x, y);
			} else if (isDraggingFloating && floating != null && bch.isGreen()) {
				isDraggingFloating = false;
				bch.doBuild();
			} else {
				isDraggingFloating = false;
				bch.moveToPosition(x, y);
				bch.unGrabbed();
			}
			// All touches are consumed in this mode, so the map cannot be tapped meanwhile.
			return true;
		}
		// Pinch zoom runs first and consumes its events, so zooming never scrolls or taps.
		if (pinchZoom(pSceneTouchEvent)) return true;
		MotionEvent motion = pSceneTouchEvent.getMotionEvent();
		// held becomes true when the hold manager reports a long tap; only events with a
		// MotionEvent are fed to it.
		boolean held = motion != null && touchHoldManager.onManagedTouchEvent(pSceneTouchEvent);
		if (motion != null && pSceneTouchEvent.isActionDown()) {
			downX = motion.getX();
			downY = motion.getY();
			isScrolling = false;
			dragRow = gameForm.ui.screenToTile(y);
			// Both tile coordinates go through screenToTile, with the row from y and the column
			// from x.
			dragColumn = gameForm.ui.screenToTile(x);
		} else if (motion != null && pSceneTouchEvent.getAction() == MotionEvent.ACTION_MOVE && GameForm.isModifyMode && gameForm.modifyMapScrollLocked) {
			// scroll lock: the camera stays and the tool goes on each tile the finger crosses
			int row = gameForm.ui.screenToTile(y), column = gameForm.ui.screenToTile(x);
			// Acts only when the finger enters a new tile. Example: down on (2,3), then a move to
			// (2,4), taps (2,3) and then (2,4); a further move to (2,5) taps only (2,5).
			if (row != dragRow || column != dragColumn) {
				if (!isScrolling) gameForm.gameManager.modifyMapTap(dragRow, dragColumn);
				isScrolling = true;
				gameForm.gameManager.modifyMapTap(dragRow = row, dragColumn = column);
			}
		} else if (motion != null && pSceneTouchEvent.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = motion.getX() - downX, dy = motion.getY() - downY;
			// The finger must move over half a screen tile in either axis before scrolling starts;
			// after that every move scrolls. With 64-pixel tiles, a 33-pixel move starts it.
			if (isScrolling || Math.abs(dx) > Ui.getScreenTileWidth() / 2f || Math.abs(dy) > Ui.getScreenTileWidth() / 2f) {
				isScrolling = true;
				float zoom = gameForm.mCamera.getZoomFactor();
				// Dividing by the zoom turns screen pixels into scene units, so at zoom 2 a
				// 40-pixel drag moves the camera 20 units. The camera moves opposite to the
				// finger, so the map follows it.
				gameForm.gameFormHud.cameraSetCenterSafe(gameForm.mCamera.getCenterX() - dx / zoom, gameForm.mCamera.getCenterY() - dy / zoom);
				// The reference point moves along, so the next move scrolls only by its own delta.
				downX = motion.getX();
				downY = motion.getY();
			}
		}
		// Down and move events, and the lift of a scroll, end here.
		if (!pSceneTouchEvent.isActionUp() || isScrolling) return true;
		int row = gameForm.ui.screenToTile(y), column = gameForm.ui.screenToTile(x);
		WorldMap map = gameForm.game.mWorldMap;
		// Taps off the map are reported as not handled.
		if (!map.isTileInMap(row, column)) return false;
		// In editor mode every tap goes to the map editing tool.
		if (GameForm.isModifyMode) return gameForm.gameManager.modifyMapTap(row, column);
		Unit selected = gameForm.ui.highLight.getHighlightedOnlyUnit();
		// A long tap sets the waypoint of the only selected unit; with no such unit it does
		// nothing but still consumes the tap.
		if (held) {
			if (selected != null) setWaypoint(selected, map.getTileLocation(row, column));
			return true;
		}
		// A path confirmation marker under the finger takes precedence over the tile beneath it.
		ITouchArea pathEnd = touchAreaAt(pScene, x, y, HighLightConfirmMove.class);
		if (pathEnd != null) {
			clickMoveConfirm((HighLightConfirmMove) ((IEntity) pathEnd).getUserData());
			return true;
		}
		Unit at = map.getTileUnits()[row][column];
		WaypointModeHandler wmh = gameForm.waypointModeHandler;
		if (wmh.mode == WaypointModeHandler.EWaypointModeHandlerModes.MESSAGE_SPOT) {
			wmh.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
			gameForm.ui.showMessagesActivityWithXYData(row, column);
			return true;
		}
		if (wmh.mode == WaypointModeHandler.EWaypointModeHandlerModes.SINGLE) {
			setWaypoint(wmh.unit, map.getTileLocation(row, column));
			wmh.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
			return true;
		}
		// In multi mode, tapping a movable unit whose turn it is adds it to the selection. Tapping
		// anything else sends every highlighted unit of the current player to that tile and ends
		// the mode.
		if (wmh.mode == WaypointModeHandler.EWaypointModeHandlerModes.MULTI) {
			if (at != null && gameForm.game.turnHandler.isUnitTurn(at) && at.canMove()) {
				gameForm.ui.highLight.multiSelectAddUnit(at);
			} else {
				for (Unit u : gameForm.game.mWorldMap.getAllPlayerUnits(gameForm.game.turnHandler.currentPlayer, 0)) {
					if (gameForm.ui.highLight.isHighlighted(u)) setWaypoint(u, map.getTileLocation(row, column));
				}
				wmh.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
				gameForm.ui.hideHightlightAndPath();
			}
			return true;
		}
		HighLight hl = gameForm.ui.highLight;
		// Without a selected unit or highlight tiles, the tap counts as a tile with no action.
		int kind = selected != null && hl.tiles != null ? hl.tiles[row][column] : HighLight.TILE_NONE;
		// A move tile held by another unit that cannot carry is treated as plain, so the tap
		// selects that unit instead.
		if (kind == HighLight.TILE_MOVE && at != null && at != selected && !at.canCarry()) kind = HighLight.TILE_NONE;
		if (kind == HighLight.TILE_MOVE) {
			// The first tap on a move tile only shows the path; tapping its confirmation marker
			// then moves the unit.
			gameForm.ui.highLightPath.showPath((Ui.UiUnit) selected.uiReference, column, row, true);
		} else if (kind == HighLight.TILE_BUILD) {
			new UiDialogs(gameForm).showDialogBuild(selected, row, column);
		} else if (kind != HighLight.TILE_NONE) {
			// The remaining highlight kinds map to task codes: attack 2, heal 3, mend 4, anything
			// else 6. clickMoveConfirm uses 1 for moving.
			BasicTaskToPost task = new BasicTaskToPost(kind == HighLight.TILE_ATTACK ? 2 : kind == HighLight.TILE_HEAL ? 3 : kind == HighLight.TILE_MEND ? 4 : 6, selected, row, column, true);
			// The cast effect is passed only when the highlight holds a positive effect id.
			if (kind == HighLight.TILE_CAST && hl.effectDefID > 0) task.effectDefID = hl.effectDefID;
			gameForm.ui.postBasicTask(task, false, true);
		} else if (at != null && at == selected && hl.tiles != null && selected.canBuildCurrently()) {
			hl.showBuildTiles(selected);
		} else if (at != null && at.uiReference != null && gameForm.game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(at)) {
			gameForm.ui.highLight.showHighlightForUnit((Ui.UiUnit) at.uiReference, false, 0);
			// A finished factory belonging to the human player whose turn it is opens its build
			// dialog at once, unless the game is read-only.
			if (at.isFactory() && gameForm.game.turnHandler.isUnitTurn(at) && at.getPlayer().isHumanControlled() && !gameForm.isReadonlyMode()
					&& !at.isUnderConstruction) {
				new UiDialogs(gameForm).showDialogBuild(at, at.getSafeRow(), at.getSafeCol());
			}
		} else {
			// A tap on an empty tile outside the highlights clears the selection and path.
			gameForm.ui.hideHightlightAndPath();
		}
		return true;
	}

	/**
	 * Two fingers zoom by the change of their distance, through zoomByFactor, with isPinchZooming
	 * set (it stops long taps); the pinch ends, tapping nothing, when the last finger lifts.
	 */
	boolean pinchZoom(TouchEvent pSceneTouchEvent) {
		MotionEvent motion = pSceneTouchEvent.getMotionEvent();
		if (motion != null && motion.getPointerCount() > 1) {
			// The distance between the first two pointers; any further fingers are ignored.
			float distance = (float) Math.hypot(motion.getX(0) - motion.getX(1), motion.getY(0) - motion.getY(1));
			if (!isPinchZooming) {
				isPinchZooming = true;
				// The first two-finger event only records the starting values, so the zoom does
				// not jump.
				pinchStartDistance = distance;
				pinchStartZoom = gameForm.mCamera.getZoomFactor();
			} else if (pinchStartDistance > 0) {
				// Example: a start distance of 200 at zoom 1, now 300, gives zoom 1.5. The check
				// on the start distance keeps a zero start from dividing by zero.
				gameForm.gameFormHud.zoomByFactor(pinchStartZoom * distance / pinchStartDistance);
			}
			return true;
		}
		// After one finger lifts, the remaining finger's events are still swallowed until the last
		// lift, so the end of a pinch never scrolls or taps.
		if (!isPinchZooming) return false;
		if (pSceneTouchEvent.isActionUp()) isPinchZooming = false;
		return true;
	}

	void setWaypoint(Unit unit, WorldMap.TileLocation loc) {
		// Only units whose turn it is get waypoints; anything else is ignored silently.
		if (unit == null || !gameForm.game.turnHandler.isUnitTurn(unit)) return;
		unit.setWayPoint(loc);
		gameForm.ui.showWayPoint(loc);
	}

	/** The registered touch area under the point whose user data is of the given kind. */
	static ITouchArea touchAreaAt(Scene scene, float x, float y, Class<?> kind) {
		// Iterates over a copy of the scene's list and returns the first area in list order that
		// matches.
		for (ITouchArea area : new ArrayList<ITouchArea>(scene.getTouchAreas())) {
			if (area instanceof IEntity && kind.isInstance(((IEntity) area).getUserData()) && area.contains(x, y)) return area;
		}
		return null;
	}

	/** Whether a long tap at these scene coordinates may set a waypoint. */
	public boolean isWaypointEntryNeeded(float x, float y) {
		Unit u = gameForm.ui.highLight.getHighlightedOnlyUnit();
		// Uses the same conditions under which a long tap in onSceneTouchEvent would move the
		// unit: no editor, not read-only, a single movable selected unit on its turn, and a point
		// on the map.
		return !GameForm.isModifyMode && !gameForm.isReadonlyMode() && u != null && u.canMove() && gameForm.game.turnHandler.isUnitTurn(u)
				&& gameForm.game.mWorldMap.isTileInMap(gameForm.ui.screenToTile(y), gameForm.ui.screenToTile(x));
	}

	/**
	 * Moves the unit along the confirmed path; the path's cost is taken from its movement.
	 */
	public void clickMoveConfirm(HighLightConfirmMove conf) {
		Unit unit = conf.uiUnit.unit;
		BasicTaskToPost task = new BasicTaskToPost(1, unit, conf.row, conf.column, true);
		task.hLightPath = conf.path;
		// The unit's remaining movement after the path is passed along with the move. Example:
		// remaining 5 and path cost 3 give 2; a cost above the remaining movement clamps to 0, and
		// the int cast drops fractions.
		task.movementToGiveBack = Math.max(0, (int) (unit.getRemainingMovement() - gameForm.game.mWorldMap.pathFindingManager.pathFinding.calcPathCost(unit, conf.path, gameForm.game.mWorldMap)));
		// The highlight and path are hidden before the task is posted, so the confirmed path is
		// not drawn during the move.
		gameForm.ui.hideHightlightAndPath();
		gameForm.ui.postBasicTask(task, false, true);
	}
}
