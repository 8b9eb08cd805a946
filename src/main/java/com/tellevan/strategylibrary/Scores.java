package com.tellevan.strategylibrary;

/**
 * Score values of owned, killed or converted units and techs, and the bonus for a short game.
 */
public class Scores {

	public static int getUnitScoreOwned(int costTurn) {
		throw new UnsupportedOperationException("game");
	}

	public static int getTechScoreOwned(int costTurn) {
		throw new UnsupportedOperationException("game");
	}

	public static int getUnitScoreKilledOrConverted(int costTurn) {
		throw new UnsupportedOperationException("game");
	}

	public static int getElapsedTurnBonus(int maxTurnsFor3Star, int maxTurns, int turns) {
		throw new UnsupportedOperationException("game");
	}
}
