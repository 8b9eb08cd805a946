/* Stand-in for AndEngine's BoundCamera: keeps its model (bounds that the visible area stays in), draws nothing. */
package org.andengine.engine.camera;

public class BoundCamera extends Camera {
	protected boolean mBoundsEnabled;
	private float mBoundsXMin;
	private float mBoundsXMax;
	private float mBoundsYMin;
	private float mBoundsYMax;

	public BoundCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		this.mBoundsEnabled = pBoundsEnabled;
		this.ensureInBounds();
	}

	public void setBounds(final float pBoundsXMin, final float pBoundsYMin, final float pBoundsXMax, final float pBoundsYMax) {
		this.mBoundsXMin = pBoundsXMin;
		this.mBoundsYMin = pBoundsYMin;
		this.mBoundsXMax = pBoundsXMax;
		this.mBoundsYMax = pBoundsYMax;
		this.ensureInBounds();
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		this.ensureInBounds();
	}

	protected void ensureInBounds() {
		if (!this.mBoundsEnabled) {
			return;
		}
		super.setCenter(this.boundCenter(this.getCenterX(), this.getWidth(), this.mBoundsXMin, this.mBoundsXMax),
				this.boundCenter(this.getCenterY(), this.getHeight(), this.mBoundsYMin, this.mBoundsYMax));
	}

	private float boundCenter(final float pCenter, final float pSize, final float pMin, final float pMax) {
		if (pMax - pMin < pSize) {
			return (pMin + pMax) * 0.5f;
		}
		return Math.max(pMin + pSize * 0.5f, Math.min(pMax - pSize * 0.5f, pCenter));
	}
}
