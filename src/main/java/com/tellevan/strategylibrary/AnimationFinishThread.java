/*
 * Runs on its own thread the two steps that close a unit task's sprite animation: it fires the
 * given modifier listener, then has the Ui post the finished task with the sprite, unit, target
 * tile and visibility captured at construction.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;

import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;

class AnimationFinishThread extends Thread {

	@Override
	public void run() {
		// The listener gets null for both the modifier and the entity, so its handler must not
		// rely on them.
		listener.onModifierFinished(null, null);
		ui.postBasicTaskAminFinish(actSprite, actSpriteUnit, oldVisibility,
				uiUnitExecutor, toRow, toColumn, basicTask, isObserved);
	}

	final boolean isObserved;
	final BasicTaskToPost basicTask;
	final int toRow;
	final int toColumn;
	final Ui.UiUnit uiUnitExecutor;
	final AnimatedSprite actSprite;
	final boolean oldVisibility;
	final Ui.UiUnit.Sprites actSpriteUnit;
	final IEntityModifier.IEntityModifierListener listener;
	final Ui ui;
	
	AnimationFinishThread(Ui uiTha, IEntityModifier.IEntityModifierListener listenerThA, AnimatedSprite actSpriteTha,
			Ui.UiUnit.Sprites actSpriteUnitTha,
			boolean oldVisibilityTha,
			Ui.UiUnit uiUnitExecutorTha,
			int toRowTha,
			int toColumnTha,
			BasicTaskToPost basicTaskTha,
			boolean isObservedTha
			){
		ui = uiTha;
		listener = listenerThA;
		actSprite = actSpriteTha;
		actSpriteUnit = actSpriteUnitTha;
		oldVisibility = oldVisibilityTha;
		uiUnitExecutor = uiUnitExecutorTha;
		toRow = toRowTha;
		toColumn = toColumnTha;
		basicTask = basicTaskTha;
		isObserved = isObservedTha;
	}

}
