/* Stand-in for AndEngine's AnimatedSprite (with its TiledSprite): keeps its model (current tile, animation advancing with time, listener calls), draws nothing. */
package org.andengine.entity.sprite;

import java.util.Arrays;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimatedSprite extends Sprite {
	public static final int LOOP_CONTINUOUS = -1;

	private int mCurrentTileIndex;
	private boolean mAnimationRunning;
	private boolean mAnimationStartedFired;
	private long[] mFrameDurations;
	private long mAnimationDuration;
	private int mLoopCount;
	private int mRemainingLoopCount;
	private long mAnimationProgress;
	private int mCurrentFrameIndex;
	private IAnimationListener mAnimationListener;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public ITiledTextureRegion getTiledTextureRegion() {
		return (ITiledTextureRegion) this.mTextureRegion;
	}

	public int getTileCount() {
		return this.getTiledTextureRegion().getTileCount();
	}

	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	public void setCurrentTileIndex(final int pCurrentTileIndex) {
		this.mCurrentTileIndex = pCurrentTileIndex;
	}

	public boolean isAnimationRunning() {
		return this.mAnimationRunning;
	}

	public void animate(final long pFrameDurationEach) {
		this.animate(pFrameDurationEach, true);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop) {
		this.animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public void animate(final long pFrameDurationEach, final int pLoopCount, final IAnimationListener pAnimationListener) {
		final long[] frameDurations = new long[this.getTileCount()];
		Arrays.fill(frameDurations, pFrameDurationEach);
		this.animate(frameDurations, pLoopCount, pAnimationListener);
	}

	public void animate(final long[] pFrameDurations) {
		this.animate(pFrameDurations, LOOP_CONTINUOUS, null);
	}

	/** Frame durations are in milliseconds; a loop count of 0 plays once, LOOP_CONTINUOUS loops until stopped. */
	public void animate(final long[] pFrameDurations, final int pLoopCount, final IAnimationListener pAnimationListener) {
		this.mFrameDurations = pFrameDurations.clone();
		this.mAnimationDuration = 0;
		for (final long duration : pFrameDurations) {
			this.mAnimationDuration += duration * 1000000L;
		}
		this.mLoopCount = pLoopCount;
		this.mRemainingLoopCount = pLoopCount;
		this.mAnimationListener = pAnimationListener;
		this.mAnimationProgress = 0;
		this.mAnimationStartedFired = false;
		this.mAnimationRunning = true;
	}

	public void stopAnimation() {
		this.mAnimationRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mAnimationRunning = false;
		this.mCurrentTileIndex = pTileIndex;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (this.mAnimationRunning) {
			this.onAnimationUpdate(pSecondsElapsed);
		}
	}

	private void onAnimationUpdate(final float pSecondsElapsed) {
		final IAnimationListener listener = this.mAnimationListener;
		if (!this.mAnimationStartedFired) {
			this.mAnimationStartedFired = true;
			this.mCurrentFrameIndex = 0;
			this.mCurrentTileIndex = 0;
			if (listener != null) {
				listener.onAnimationStarted(this, this.mLoopCount);
				listener.onAnimationFrameChanged(this, -1, 0);
			}
		}
		this.mAnimationProgress += (long) (pSecondsElapsed * 1e9);
		while (this.mAnimationDuration > 0 && this.mAnimationProgress > this.mAnimationDuration) {
			this.mAnimationProgress -= this.mAnimationDuration;
			if (this.mLoopCount != LOOP_CONTINUOUS) {
				this.mRemainingLoopCount--;
			}
			if (listener != null) {
				listener.onAnimationLoopFinished(this, this.mRemainingLoopCount, this.mLoopCount);
			}
			if (this.mRemainingLoopCount < 0 && this.mLoopCount != LOOP_CONTINUOUS) {
				break;
			}
		}
		if (this.mLoopCount == LOOP_CONTINUOUS || this.mRemainingLoopCount >= 0) {
			int frameIndex = 0;
			long frameEnd = this.mFrameDurations[0] * 1000000L;
			while (frameIndex < this.mFrameDurations.length - 1 && this.mAnimationProgress >= frameEnd) {
				frameIndex++;
				frameEnd += this.mFrameDurations[frameIndex] * 1000000L;
			}
			if (frameIndex != this.mCurrentFrameIndex) {
				final int oldFrameIndex = this.mCurrentFrameIndex;
				this.mCurrentFrameIndex = frameIndex;
				// Here a frame's index is always the tile shown, while AndEngine's AnimatedSprite
				// can also map frames to a tile range or an explicit tile array, for which this
				// stub has no overloads.
				this.mCurrentTileIndex = frameIndex;
				if (listener != null) {
					listener.onAnimationFrameChanged(this, oldFrameIndex, frameIndex);
				}
			}
		} else {
			this.mAnimationRunning = false;
			if (listener != null) {
				listener.onAnimationFinished(this);
			}
		}
	}

	public interface IAnimationListener {
		void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

		void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

		void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

		void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
