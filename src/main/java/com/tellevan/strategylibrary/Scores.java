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
	 * Each turn left to the three-star limit (or to maxTurns when that is smaller) is worth 20.
	 */
	public static int getElapsedTurnBonus(int maxTurnsFor3Star, int maxTurns, int turns) {
		int limit = Math.min(maxTurnsFor3Star, maxTurns);
		return limit > 0 && turns < limit ? (limit - turns) * 20 : 0;
	}
}
