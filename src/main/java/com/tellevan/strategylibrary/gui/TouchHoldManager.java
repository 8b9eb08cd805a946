package com.tellevan.strategylibrary.gui;

import android.view.MotionEvent;

import com.tellevan.strategylibrary.Defines;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.input.touch.TouchEvent;

/**
 * Tracks the long tap of one pointer for waypoint entry. The timer ticks every 0.1 s; each tick
 * may start the hold and then report progress until the finger lifts.
 */
public class TouchHoldManager implements IUpdateHandler {
	/**
	 * Progress shown is hold time divided by this value: 400 ms gives 0.5, and 1200 ms gives 1.5,
	 * so the value can go above 1.
	 */
	public static final float THRESOLD_MS_LONGTAPPED_TO_WAYPOINT = 800;	//ms to long touch triggers way point

	/**
	 * This is shorter than one timer tick, so the hold normally starts on the first tick after the
	 * down.
	 */
	protected static final long TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT = 10;	
	/**
	 * The allowed drift applies to each axis separately, not as a radius.
	 */
	protected static final float TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT = Defines.MAP_TILE_PIXELS/2;

	protected float mDownX; protected float mDownY; protected float mHoldX; protected float mHoldY;
	private static final float TIME_BETWEEN_UPDATES_DEFAULT = 0.100f;
	private final TimerHandler mTimerHandler;
	/**
	 * -1 means no hold is being tracked.
	 */
	protected int mPointerID = -1;
	protected boolean mTriggering;
	protected boolean mMaximumDistanceExceeded;
	protected long mDownTimeMilliseconds = Long.MIN_VALUE;

	final long mTriggerHoldMinimumMilliseconds;
	final float mTriggerHoldMaximumDistance;
	final float mTimeBetweenUpdates;

	TouchManager touchManager;

	public TouchHoldManager(TouchManager touchManager) {
		this.mTriggerHoldMinimumMilliseconds = TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT;
		this.mTriggerHoldMaximumDistance = TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT;
		this.mTimeBetweenUpdates = TIME_BETWEEN_UPDATES_DEFAULT;
		this.touchManager = touchManager;
		// Only this handler is registered; the timer advances solely through onUpdate.
		touchManager.gameForm.scene.registerUpdateHandler(this);
		this.mTimerHandler = new TimerHandler(this.mTimeBetweenUpdates, true, new ITimerCallback() {
			@Override
			public void onTimePassed(final TimerHandler pTimerHandler) {
				TouchHoldManager.this.fireListener();
			}
		});
	}

	public  boolean onManagedTouchEvent(final TouchEvent pSceneTouchEvent) {
		final MotionEvent motionEvent = pSceneTouchEvent.getMotionEvent();

		final int action = pSceneTouchEvent.getAction();
		switch(action) {
		case MotionEvent.ACTION_DOWN:
			// A second down while a hold is tracked, or a touch where no waypoint entry is needed,
			// cancels the current hold and hides the entry.
			if(this.mPointerID == -1 ) {
				if (isHoldManagingNeeded(pSceneTouchEvent.getX(), pSceneTouchEvent.getY())) { 
					prepareHold(pSceneTouchEvent);
					return true;
				}
			}
			this.cancelHold();
			return false;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(this.mPointerID == pSceneTouchEvent.getPointerID()) {
				this.mHoldX = pSceneTouchEvent.getX(); this.mHoldY = pSceneTouchEvent.getY();
				return this.finishHold(System.currentTimeMillis() - this.mDownTimeMilliseconds);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if(this.mPointerID == pSceneTouchEvent.getPointerID()) {
				this.mHoldX = pSceneTouchEvent.getX(); this.mHoldY = pSceneTouchEvent.getY();
				// Measured on raw MotionEvent coordinates. Once exceeded, the flag stays set until
				// the next prepareHold.
				final float dX = Math.abs(this.mDownX - motionEvent.getX());
				final float dY = Math.abs(this.mDownY - motionEvent.getY());
				this.mMaximumDistanceExceeded = this.mMaximumDistanceExceeded || (dX > this.mTriggerHoldMaximumDistance) || (dY > this.mTriggerHoldMaximumDistance);
			}
			return false;
		default:
			return false;
		}
	}

	public void cancelHold() {
		this.mTriggering = false;
		this.mPointerID = -1;
		touchManager.gameForm.waypointEntry.hideWaypointEntry();
	}

	public boolean finishHold(final long pHoldTimeMilliseconds) {
		// The pointer is cleared only after the callback, since triggerOnHoldFinished does nothing
		// without it. A hold that never started returns false.
		final boolean result = this.mTriggering ? this.triggerOnHoldFinished(pHoldTimeMilliseconds) : false;
		this.mPointerID = -1;
		return result;
	}

	/** Called when the hold has lasted for the minimum hold time; fires once per hold. */
	protected void triggerOnHoldStarted() {
		// Set before the callback, so a cancelHold inside it (pinch zoom) can clear it again.
		this.mTriggering = true;
		if(this.mPointerID != -1) {
			this.onHoldStarted(this.mPointerID, this.mHoldX, this.mHoldY);
		}
	}

	/** Called after {@link #onHoldStarted(int, float, float)} has fired, on every timer tick
	 * while the hold goes on. */
	protected void triggerOnHold(final long pHoldTimeMilliseconds) {
		if(this.mPointerID != -1) {
			this.onHold(pHoldTimeMilliseconds, this.mPointerID, this.mHoldX, this.mHoldY);
		}
	}

	/**
	 * Called when a triggered hold ends. <br>
	 * @return <code>false</code> if the event should be propagated.
	 */
	protected boolean triggerOnHoldFinished(final long pHoldTimeMilliseconds) {
		// Cleared before the callback, for the same reason as in triggerOnHoldStarted.
		this.mTriggering = false;
		if(this.mPointerID != -1) {
			return this.onHoldFinished(pHoldTimeMilliseconds, this.mPointerID, this.mHoldX, this.mHoldY);
		} else {
			return false;
		}
	}

/* //////////// Touch hold manager methods /////////*/

	/**
	 * Checks if waypoint entry should be started.
	 * @param tx  Coordinates of touch event, in screen coordinates.
	 * @param ty  Coordinates of touch event, in screen coordinates.
	 * @return true if the entry should start.
	 */
	public boolean isHoldManagingNeeded(float tx, float ty) {
		return touchManager.isWaypointEntryNeeded(tx, ty);
	}


	/** Called once per hold when the minimum hold time has passed; cancels the hold while pinch zooming. */
	public void onHoldStarted(final int pPointerID, final float pHoldX, final float pHoldY) {
		if (touchManager.isPinchZooming) {
			this.cancelHold();	
			return;
		}
	}

	/** Called on every timer tick while the hold goes on; shows the waypoint entry progress. */
	public void onHold(final long pHoldTimeMilliseconds, final int pPointerID, final float pHoldX, final float pHoldY) {
		// Cancelling clears the pointer, so later ticks do nothing until a new down.
		if (mMaximumDistanceExceeded  || touchManager.isPinchZooming ) {
			//abort long tap
			this.cancelHold();

		} else {
		    int py = touchManager.gameForm.ui.screenToTile(pHoldY);
			int px = touchManager.gameForm.ui.screenToTile(pHoldX);
			touchManager.gameForm.waypointEntry.showWaypointEntryPercent( py,px, pHoldTimeMilliseconds/THRESOLD_MS_LONGTAPPED_TO_WAYPOINT);


		}

	}

	/**
	 * Called when the hold ends; offers a waypoint if the hold was long enough. <br>
	 * @return <code>false</code> if the event should be propagated.
	 */
	public boolean onHoldFinished(final long pHoldTimeMilliseconds, final int pPointerID, final float pHoldX, final float pHoldY) {
	
		if (touchManager.isPinchZooming ) {
			this.cancelHold();	
			return false;
		}

		
		// The progress display is hidden whether or not a waypoint is offered.
		touchManager.gameForm.waypointEntry.hideWaypointEntry();

		// The event is consumed only when a waypoint confirmation is shown.
		if ( pHoldTimeMilliseconds >= THRESOLD_MS_LONGTAPPED_TO_WAYPOINT) {
		    int py = touchManager.gameForm.ui.screenToTile(pHoldY);
			int px = touchManager.gameForm.ui.screenToTile(pHoldX);

			touchManager.gameForm.waypointToConfirm.showWayPointToConfirm( py,px);

			return true;
		}  else	{
			return false;
		}
	}

	protected void prepareHold(final TouchEvent pSceneTouchEvent) {
		final MotionEvent motionEvent = pSceneTouchEvent.getMotionEvent();

		// Wall-clock milliseconds, independent of the engine seconds that drive the timer.
		this.mDownTimeMilliseconds = System.currentTimeMillis();
		this.mDownX = motionEvent.getX(); this.mDownY = motionEvent.getY();
		this.mMaximumDistanceExceeded = false;

		this.mPointerID = pSceneTouchEvent.getPointerID();
		this.mHoldX = pSceneTouchEvent.getX(); this.mHoldY = pSceneTouchEvent.getY();

		// Restarting the timer makes the first tick come one full interval after the down.
		this.mTimerHandler.reset();
	}

	@Override
	public void reset() {
		// An active hold is finished through the normal callback while mPointerID is still set.
		if(this.mTriggering) {
			this.triggerOnHoldFinished(System.currentTimeMillis() - this.mDownTimeMilliseconds);
		}

		this.mTriggering = false;
		this.mMaximumDistanceExceeded = false;
		this.mDownTimeMilliseconds = Long.MIN_VALUE;
		this.mPointerID = -1;
		this.mTimerHandler.reset();
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		this.mTimerHandler.onUpdate(pSecondsElapsed);
	}

	void fireListener() {
		if(this.mPointerID != -1) {
			final long holdtime = System.currentTimeMillis() - this.mDownTimeMilliseconds;

			if(holdtime >= this.mTriggerHoldMinimumMilliseconds) {
				if(this.mTriggering) {
					this.triggerOnHold(holdtime);
				} else {
					// A finger that moved too far before the first tick never starts the hold, so
					// lifting it returns false.
					if(!this.mMaximumDistanceExceeded) {
						this.triggerOnHoldStarted();
					}
				}
			}
		}
	}


}
