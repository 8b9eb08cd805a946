/* Stand-in for AndEngine's ITimerCallback: keeps its model, draws nothing. */
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
	void onTimePassed(TimerHandler pTimerHandler);
}
