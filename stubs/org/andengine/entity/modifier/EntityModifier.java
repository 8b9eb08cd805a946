/* Stand-in for AndEngine's EntityModifier: keeps its model (listeners told on start and finish), draws nothing. */
package org.andengine.entity.modifier;

import java.util.ArrayList;

import org.andengine.entity.IEntity;

public abstract class EntityModifier implements IEntityModifier {
	protected final float mDuration;
	protected float mSecondsElapsed;
	protected boolean mStarted;
	protected boolean mFinished;
	/**
	 * Only the constructor's listener ever joins this list in this stub, while AndEngine's
	 * modifiers also accept listeners added later through addModifierListener.
	 */
	private final ArrayList<IModifierListener<IEntity>> mModifierListeners = new ArrayList<IModifierListener<IEntity>>();

	protected EntityModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		this.mDuration = pDuration;
		if (pEntityModifierListener != null) {
			this.mModifierListeners.add(pEntityModifierListener);
		}
	}

	@Override
	public void reset() {
		this.mSecondsElapsed = 0;
		this.mStarted = false;
		this.mFinished = false;
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public float getDuration() {
		return this.mDuration;
	}

	protected void onModifierStarted(final IEntity pItem) {
		this.mStarted = true;
		for (final IModifierListener<IEntity> listener : new ArrayList<IModifierListener<IEntity>>(this.mModifierListeners)) {
			listener.onModifierStarted(this, pItem);
		}
	}

	protected void onModifierFinished(final IEntity pItem) {
		for (final IModifierListener<IEntity> listener : new ArrayList<IModifierListener<IEntity>>(this.mModifierListeners)) {
			listener.onModifierFinished(this, pItem);
		}
	}
}
