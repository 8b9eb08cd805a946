package com.tellevan.strategylibrary.unit;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;

/**
 * Attack and damage rules.
 */
public class DamageManager {

	public static void actionDamage(Unit defender, Unit attacker, int targetRow, int targetCol) {
		throw new UnsupportedOperationException("actions");
	}

	public static void applyDamage(Unit defender, Unit attacker, int targetRow, int targetCol) {
		throw new UnsupportedOperationException("actions");
	}

	public static float applyDamageCalculationGetNewHP(Unit attacker, Unit defender, boolean isCounter, float multiplier, boolean isSimulation) {
		throw new UnsupportedOperationException("actions");
	}

	public static void applyDamageCalculationUpdateUI(boolean isAlive, Player killerPlayer, Unit unit) {
		throw new UnsupportedOperationException("actions");
	}
}
