package com.tellevan.strategylibrary.gui;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.IEntity;

public class GuiTools {

	/** Blinks the entity: its alpha switches between full and faint every half period (seconds). */
	public static void startIndicatorBlinking(final IEntity entity, float period) {
		entity.registerUpdateHandler(new TimerHandler(period / 2, true, new ITimerCallback() {
			@Override
			public void onTimePassed(TimerHandler pTimerHandler) {
				entity.setAlpha(entity.getAlpha() < 1f ? 1f : 0.3f);
			}
		}));
	}

	public static void stopIndicatorBlinking(IEntity entity) {
		entity.clearUpdateHandlers();
		entity.setAlpha(1f);
	}
}
