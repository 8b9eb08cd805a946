/* Stand-in for AndEngine's SmoothCamera: keeps its model (center and zoom move towards their targets with time), draws nothing. */
package org.andengine.engine.camera;

public class SmoothCamera extends ZoomCamera {
	private float mMaxVelocityX;
	private float mMaxVelocityY;
	private float mMaxZoomFactorChange;
	private float mTargetCenterX;
	private float mTargetCenterY;
	private float mTargetZoomFactor = 1.0f;

	public SmoothCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pMaxVelocityX, final float pMaxVelocityY, final float pMaxZoomFactorChange) {
		super(pX, pY, pWidth, pHeight);
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
		this.mMaxZoomFactorChange = pMaxZoomFactorChange;
		this.mTargetCenterX = this.getCenterX();
		this.mTargetCenterY = this.getCenterY();
	}

	public void setMaxVelocity(final float pMaxVelocityX, final float pMaxVelocityY) {
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
	}

	public void setCenterDirect(final float pCenterX, final float pCenterY) {
		super.setCenter(pCenterX, pCenterY);
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
	}

	/**
	 * Only sets the target that onUpdate approaches; AndEngine's SmoothCamera also offers
	 * setZoomFactorDirect for an immediate zoom, which this stub lacks.
	 */
	@Override
	public void setZoomFactor(final float pZoomFactor) {
		this.mTargetZoomFactor = pZoomFactor;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		super.onUpdate(pSecondsElapsed);
		final float centerX = approach(this.getCenterX(), this.mTargetCenterX, this.mMaxVelocityX * pSecondsElapsed);
		final float centerY = approach(this.getCenterY(), this.mTargetCenterY, this.mMaxVelocityY * pSecondsElapsed);
		super.setCenter(centerX, centerY);
		super.setZoomFactor(approach(this.getZoomFactor(), this.mTargetZoomFactor, this.mMaxZoomFactorChange * pSecondsElapsed));
	}

	private static float approach(final float pCurrent, final float pTarget, final float pMaxStep) {
		return pCurrent < pTarget ? Math.min(pTarget, pCurrent + pMaxStep) : Math.max(pTarget, pCurrent - pMaxStep);
	}
}
