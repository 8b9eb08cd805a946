/* Stand-in for AndEngine's DurationEntityModifier: keeps its model (a duration that elapses with the update thread), draws nothing. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public abstract class DurationEntityModifier extends EntityModifier {
	protected DurationEntityModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.onManagedInitialize(pItem);
			this.onModifierStarted(pItem);
		}
		final float secondsUsed = Math.min(this.mDuration - this.mSecondsElapsed, pSecondsElapsed);
		this.mSecondsElapsed += secondsUsed;
		this.onManagedUpdate(this.mDuration == 0 ? 1 : this.mSecondsElapsed / this.mDuration, pItem);
		if (this.mSecondsElapsed >= this.mDuration) {
			this.mFinished = true;
			this.onModifierFinished(pItem);
		}
		return secondsUsed;
	}

	/** Sets the entity's start values. */
	protected abstract void onManagedInitialize(IEntity pItem);

	/** Sets the entity's values for the given fraction (0..1) of the duration. */
	protected abstract void onManagedUpdate(float pPercentageDone, IEntity pItem);
}
