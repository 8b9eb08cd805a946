/*
 * Routes game and account events to their effects. Game events refresh the running game screen's
 * labels, the unused-unit list and the unit info box, and may start a game-over check or post a
 * defeat message. Account events add to achievement counters. Every screen update goes through
 * gameForm, which yields null for a game without a matching screen or one in map editing, so such
 * events change no UI. Counting adds first and then checks achievements; saving the account is
 * left to the callers.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;

/**
 * Receives the events of a game and of the account; achievement counters are fed from here.
 */
public class EventHandler {

	public enum EMapClass { CAMP, RND, MULTI }

	/**
	 * The game screen of a running game; null while the game is built without one or in the map
	 * editor.
	 */
	static GameForm gameForm(Game game) {
		// All three links must hold: a game, a world map, and a map context that is a game screen.
		if (game == null || game.mWorldMap == null || !(game.mWorldMap.context instanceof GameForm)) return null;
		GameForm gf = (GameForm) game.mWorldMap.context;
		// The screen must show this very game and already have its HUD; in map edit mode null is
		// returned as well.
		return gf.game == game && gf.gameFormHud != null && !gf.ui.isMapEditMode() ? gf : null;
	}

	static void labelChanged(Game game) {
		GameForm gf = gameForm(game);
		if (gf != null) gf.ui.labelRelevantStateChanged();
	}

	static void unitUsageChanged(Game game, Unit unit) {
		GameForm gf = gameForm(game);
		if (gf == null) return;
		// Marks the unused-unit list as stale after a unit's moves, actions, hp or position
		// change.
		gf.gameFormHud.unusedUnitManager.invalidateList();
		// The info box is refreshed only when it exists and currently shows this same unit.
		if (gf.ui.hudUnitInfoBox != null && gf.ui.getHighLightedUnit() == unit) gf.ui.hudUnitInfoBox.showUnitInfo(unit);
	}

	/**
	 * A player that lost units or buildings may be out of the game.
	 */
	static void ownerLost(Game game, Player oldPlayer, Player byPlayer) {
		// Labels refresh even when no game-over check follows.
		labelChanged(game);
		// Only a real, non-neutral previous owner in a game that has a screen is checked; a
		// neutral loss never starts a game-over check.
		if (gameForm(game) != null && oldPlayer != null && !oldPlayer.isNeutral()) game.gameOverCheck(oldPlayer, byPlayer);
	}

	public static void eventUnitMoved(Game game, Unit unit, int destRow, int destCol) {
		unitUsageChanged(game, unit);
	}

	public static void eventUnitDestroyed(Game game, Player oldPlayer, int oldType, Player killedBy) {
		ownerLost(game, oldPlayer, killedBy);
	}

	public static void eventUnitTransformedToNewId(Game game, Unit transformed) {
		TriggerManager.updateTriggerToUnitReferences(game, transformed);
		labelChanged(game);
	}

	public static void eventUnitChangedOwner(Game game, Player oldPlayer, Unit unit, Unit byUnit) {
		// Without a capturing unit, the unit's own current player is passed as the one who took
		// it.
		ownerLost(game, oldPlayer, byUnit == null ? unit.getPlayer() : byUnit.getPlayer());
	}

	public static void eventUnitOrTechProduced(Game game, Player player, Unit produced, Unit producer) {
		labelChanged(game);
	}

	public static void eventUnitRemainMovementChanged(Game game, Unit unit) {
		unitUsageChanged(game, unit);
	}

	public static void eventUnitRemainActionChanged(Game game, Unit unit) {
		unitUsageChanged(game, unit);
	}

	public static void eventUnitHpChanged(Game game, Unit unit) {
		unitUsageChanged(game, unit);
	}

	public static void eventUnitAdded(Game game, Player player, Unit unit, Unit carrier) {
		labelChanged(game);
	}

	public static void eventPlayerTurnStarted(Game game, Player player) {
		GameForm gf = gameForm(game);
		// A new turn marks the unused-unit list stale before the labels refresh.
		if (gf != null) gf.gameFormHud.unusedUnitManager.invalidateList();
		labelChanged(game);
	}

	public static void eventPlayerPressesNextTurn(AccountDataHandler adh, Game game) {
		GameForm gf = gameForm(game);
		// The info box is hidden only while a game screen for this game is running.
		if (gf != null) adh.hideUnitInfoBox(gf);
	}

	public static void eventPlayerProductionChanged(Game game, Player player, int unitType) {
		labelChanged(game);
	}

	/**
	 * A defeat is told to all players in the game's messages.
	 */
	public static void eventPlayerStatusChanged(Game game, Player player, int status) {
		// Any status other than lost posts nothing.
		if (status == Player.STATUS_LOST) {
			// Creates a message item addressed to all players, using the predefined killed-player
			// text with the player's name as its only argument.
			game.getGameMessages().new MessageLogItem(game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null,
					Const.PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, new String[] { player.name });
		}
	}

	public static void eventPlayerVisibilityRefreshed(Game game, Player player, boolean callAlliesToo) {
		GameForm gf = gameForm(game);
		// Refreshes for players other than the currently observing one leave the list alone.
		if (gf != null && player == game.turnHandler.currentObservingPlayer) gf.gameFormHud.unusedUnitManager.invalidateList();
	}

	/**
	 * Adds to an account counter and marks the achievements it reached; the callers save the account.
	 */
	static void count(AccountDataHandler.AccountData accountData, CounterValues.ECounter counter, int amount) {
		// The order matters: checkReached must see the new counter value, so the add comes first.
		accountData.getCounterValues().add(counter, amount);
		accountData.getAchievements().checkReached(accountData);
	}

	public static void eventGemGetDonate(AccountDataHandler.AccountData accountData, int gems) {
		count(accountData, CounterValues.ECounter.GEMS_DONATED, gems);
	}

	public static void eventUpgradeEffectUsed(AccountDataHandler adh, boolean isOffensive) {
		count(adh.getAccountData(), isOffensive ? CounterValues.ECounter.OFFENSIVE_EFFECTS_USED : CounterValues.ECounter.UPGRADE_EFFECTS_USED, 1);
	}

	public static void eventBuyUpgrade(AccountDataHandler adh, int gemCost, boolean reSellable) {
		// Each purchase feeds two counters: gems spent by the cost, and one item of the bought
		// kind.
		count(adh.getAccountData(), CounterValues.ECounter.GEMS_SPENT, gemCost);
		// Resellable upgrades count as consumables, all others as upgrades.
		count(adh.getAccountData(), reSellable ? CounterValues.ECounter.CONSUMABLES_BOUGHT : CounterValues.ECounter.UPGRADES_BOUGHT, 1);
	}

	public static void eventBuyCosmetic(AccountDataHandler adh, int gemCost) {
		count(adh.getAccountData(), CounterValues.ECounter.GEMS_SPENT, gemCost);
		count(adh.getAccountData(), CounterValues.ECounter.COSMETICS_BOUGHT, 1);
	}

	public static void gameFinished(EMapClass mapClass, boolean isVictory, int battleStars, int gemsGivenNow, AccountDataHandler adh) {
		AccountDataHandler.AccountData accountData = adh.getAccountData();
		// Each finished game adds to these three counters. For example, a won campaign game with 3
		// stars and 5 gems adds 1, 3 and 5, then 1 to GAMES_WON and 1 to CAMP_WON.
		count(accountData, CounterValues.ECounter.GAMES_PLAYED, 1);
		count(accountData, CounterValues.ECounter.BATTLE_STARS, battleStars);
		count(accountData, CounterValues.ECounter.GEMS_EARNED, gemsGivenNow);
		if (isVictory) {
			count(accountData, CounterValues.ECounter.GAMES_WON, 1);
			// Any map class other than CAMP and RND counts as a multiplayer win.
			count(accountData, mapClass == EMapClass.CAMP ? CounterValues.ECounter.CAMP_WON
					: mapClass == EMapClass.RND ? CounterValues.ECounter.RND_WON : CounterValues.ECounter.MULTI_WON, 1);
		}
	}
}
