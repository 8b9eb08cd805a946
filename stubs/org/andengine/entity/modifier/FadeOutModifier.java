/* Stand-in for AndEngine's FadeOutModifier: keeps its model (alpha from 1 to 0 over the duration), draws nothing. */
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

public class FadeOutModifier extends DurationEntityModifier {
	public FadeOutModifier(final float pDuration, final IEntityModifierListener pEntityModifierListener) {
		super(pDuration, pEntityModifierListener);
	}

	@Override
	protected void onManagedInitialize(final IEntity pItem) {
		pItem.setAlpha(1);
	}

	@Override
	protected void onManagedUpdate(final float pPercentageDone, final IEntity pItem) {
		pItem.setAlpha(1 - pPercentageDone);
	}
}
