/* Stand-in for AndEngine's SequenceEntityModifier: keeps its model (runs its modifiers one after another), draws nothing. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class SequenceEntityModifier extends EntityModifier {
	private final IEntityModifier[] mEntityModifiers;
	private int mCurrentIndex;

	public SequenceEntityModifier(final IEntityModifier... pEntityModifiers) {
		this(null, pEntityModifiers);
	}

	/**
	 * An empty array is accepted here, and the sequence finishes on its first update with no time
	 * used, whereas AndEngine's SequenceModifier throws IllegalArgumentException for an empty
	 * list.
	 */
	public SequenceEntityModifier(final IEntityModifierListener pEntityModifierListener, final IEntityModifier... pEntityModifiers) {
		super(totalDuration(pEntityModifiers), pEntityModifierListener);
		this.mEntityModifiers = pEntityModifiers;
	}

	private static float totalDuration(final IEntityModifier[] pEntityModifiers) {
		float duration = 0;
		for (final IEntityModifier modifier : pEntityModifiers) {
			duration += modifier.getDuration();
		}
		return duration;
	}

	@Override
	public void reset() {
		super.reset();
		this.mCurrentIndex = 0;
		for (final IEntityModifier modifier : this.mEntityModifiers) {
			modifier.reset();
		}
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.onModifierStarted(pItem);
		}
		float secondsLeft = pSecondsElapsed;
		while (this.mCurrentIndex < this.mEntityModifiers.length) {
			final IEntityModifier current = this.mEntityModifiers[this.mCurrentIndex];
			final float secondsUsed = current.onUpdate(secondsLeft, pItem);
			secondsLeft -= secondsUsed;
			this.mSecondsElapsed += secondsUsed;
			if (!current.isFinished()) {
				break;
			}
			this.mCurrentIndex++;
		}
		if (this.mCurrentIndex >= this.mEntityModifiers.length) {
			this.mFinished = true;
			this.onModifierFinished(pItem);
		}
		return pSecondsElapsed - secondsLeft;
	}
}
