/* Stand-in for AndEngine's RatioResolutionPolicy: keeps its model, draws nothing. */
package org.andengine.engine.options.resolutionpolicy;

public class RatioResolutionPolicy implements IResolutionPolicy {
	private final float mRatio;

	public RatioResolutionPolicy(final float pWidthRatio, final float pHeightRatio) {
		this.mRatio = pWidthRatio / pHeightRatio;
	}

	/**
	 * Returns the size; AndEngine's onMeasure sets it on the view.
	 */
	@Override
	public int[] measure(final int pWidth, final int pHeight) {
		if (pWidth / (float) pHeight > this.mRatio) {
			return new int[] { Math.round(pHeight * this.mRatio), pHeight };
		}
		return new int[] { pWidth, Math.round(pWidth / this.mRatio) };
	}
}
