/* Stand-in for AndEngine's ScreenOrientation: keeps its model, draws nothing. */
package org.andengine.engine.options;

public enum ScreenOrientation {
	LANDSCAPE_FIXED,
	LANDSCAPE_SENSOR,
	PORTRAIT_FIXED,
	PORTRAIT_SENSOR
}
