package com.tellevan.strategylibrary;

/**
 * Receives the events of a game and of the account; achievement counters are fed from here.
 */
public class EventHandler {

	public enum EMapClass { CAMP, RND, MULTI }

	public static void eventUnitMoved(Game game, Unit unit, int destRow, int destCol) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitDestroyed(Game game, Player oldPlayer, int oldType, Player killedBy) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitTransformedToNewId(Game game, Unit transformed) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitChangedOwner(Game game, Player oldPlayer, Unit unit, Unit byUnit) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitOrTechProduced(Game game, Player player, Unit produced, Unit producer) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitRemainMovementChanged(Game game, Unit unit) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitRemainActionChanged(Game game, Unit unit) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitHpChanged(Game game, Unit unit) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventUnitAdded(Game game, Player player, Unit unit, Unit carrier) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventPlayerTurnStarted(Game game, Player player) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventPlayerPressesNextTurn(AccountDataHandler adh, Game game) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventPlayerProductionChanged(Game game, Player player, int unitType) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventPlayerStatusChanged(Game game, Player player, int status) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventPlayerVisibilityRefreshed(Game game, Player player, boolean callAlliesToo) {
		throw new UnsupportedOperationException("game");
	}

	public static void eventGemGetDonate(AccountDataHandler.AccountData accountData, int gems) {
		throw new UnsupportedOperationException("account");
	}

	public static void eventUpgradeEffectUsed(AccountDataHandler adh, boolean isOffensive) {
		throw new UnsupportedOperationException("account");
	}

	public static void eventBuyUpgrade(AccountDataHandler adh, int gemCost, boolean reSellable) {
		throw new UnsupportedOperationException("account");
	}

	public static void eventBuyCosmetic(AccountDataHandler adh, int gemCost) {
		throw new UnsupportedOperationException("account");
	}

	public static void gameFinished(EMapClass mapClass, boolean isVictory, int battleStars, int gemsGivenNow, AccountDataHandler adh) {
		throw new UnsupportedOperationException("account");
	}
}
