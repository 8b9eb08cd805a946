/* Stand-in for AndEngine's IModifier: keeps its model (advances with elapsed time, tells its listeners when it starts and finishes). */
package org.andengine.util.modifier;

public interface IModifier<T> {
	void reset();

	boolean isFinished();

	float getDuration();

	/** Advances by up to the given seconds and returns the seconds used. */
	float onUpdate(float pSecondsElapsed, T pItem);

	interface IModifierListener<T> {
		void onModifierStarted(IModifier<T> pModifier, T pItem);

		void onModifierFinished(IModifier<T> pModifier, T pItem);
	}
}
