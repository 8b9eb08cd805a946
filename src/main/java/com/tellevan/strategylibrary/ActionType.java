package com.tellevan.strategylibrary;

/**
 * Whom an effect's action may target: allies, enemies or both.
 */
public enum ActionType {
	ALLY(true, false), ENEMY(false, true), ALL(true, true);

	private final boolean ally, enemy;

	ActionType(boolean ally, boolean enemy) {
		this.ally = ally;
		this.enemy = enemy;
	}

	public boolean onAlly() {
		return ally;
	}

	public boolean onEnemy() {
		return enemy;
	}
}
