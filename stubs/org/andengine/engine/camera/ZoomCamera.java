/* Stand-in for AndEngine's ZoomCamera: keeps its model (zoom factor shrinks the visible area), draws nothing. */
package org.andengine.engine.camera;

public class ZoomCamera extends BoundCamera {
	protected float mZoomFactor = 1.0f;

	public ZoomCamera(final float pX, final float pY, final float pWidth, final float pHeight) {
		super(pX, pY, pWidth, pHeight);
	}

	public float getZoomFactor() {
		return this.mZoomFactor;
	}

	public void setZoomFactor(final float pZoomFactor) {
		this.mZoomFactor = pZoomFactor;
		this.ensureInBounds();
	}

	@Override
	public float getWidth() {
		return super.getWidth() / this.mZoomFactor;
	}

	@Override
	public float getHeight() {
		return super.getHeight() / this.mZoomFactor;
	}

	@Override
	public float getXMin() {
		return this.getCenterX() - this.getWidth() * 0.5f;
	}

	@Override
	public float getXMax() {
		return this.getCenterX() + this.getWidth() * 0.5f;
	}

	@Override
	public float getYMin() {
		return this.getCenterY() - this.getHeight() * 0.5f;
	}

	@Override
	public float getYMax() {
		return this.getCenterY() + this.getHeight() * 0.5f;
	}

	@Override
	public float[] getCameraSceneCoordinatesFromSceneCoordinates(final float pSceneX, final float pSceneY) {
		final float[] coordinates = super.getCameraSceneCoordinatesFromSceneCoordinates(pSceneX, pSceneY);
		coordinates[0] *= this.mZoomFactor;
		coordinates[1] *= this.mZoomFactor;
		return coordinates;
	}
}
