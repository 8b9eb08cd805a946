package com.tellevan.strategylibrary;

/**
 * Score values of owned, killed or converted units and techs, and the bonus for a short game.
 */
public class Scores {

	public static int getUnitScoreOwned(int costTurn) {
		return costTurn * 10;
	}

	public static int getTechScoreOwned(int costTurn) {
		return costTurn * 5;
	}

	public static int getUnitScoreKilledOrConverted(int costTurn) {
		return costTurn * 5;
	}

	/**
	 * Each turn left to the three-star limit is worth 10, and each turn left to the two-star limit another 10.
	 */
	public static int getElapsedTurnBonus(int maxTurnsFor3Star, int maxTurnsFor2Star, int turns) {
		return (Math.max(0, maxTurnsFor3Star - turns) + Math.max(0, maxTurnsFor2Star - turns)) * 10;
	}
}
