/* Stand-in for AndEngine's IResolutionPolicy: keeps its model, draws nothing. */
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
	/** Returns the surface size {width, height} chosen inside the given space. */
	int[] measure(int pWidth, int pHeight);
}
