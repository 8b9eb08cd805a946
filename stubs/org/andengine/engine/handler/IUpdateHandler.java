/* Stand-in for AndEngine's IUpdateHandler: keeps its model, draws nothing. */
package org.andengine.engine.handler;

public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
