package com.tellevan.strategylibrary;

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
		if (game == null || game.mWorldMap == null || !(game.mWorldMap.context instanceof GameForm)) return null;
		GameForm gf = (GameForm) game.mWorldMap.context;
		return gf.game == game && gf.gameFormHud != null && !gf.ui.isMapEditMode() ? gf : null;
	}

	static void labelChanged(Game game) {
		GameForm gf = gameForm(game);
		if (gf != null) gf.ui.labelRelevantStateChanged();
	}

	static void unitUsageChanged(Game game, Unit unit) {
		GameForm gf = gameForm(game);
		if (gf == null) return;
		gf.gameFormHud.unusedUnitManager.invalidateList();
		if (gf.ui.hudUnitInfoBox != null && gf.ui.getHighLightedUnit() == unit) gf.ui.hudUnitInfoBox.showUnitInfo(unit);
	}

	/**
	 * A player that lost units or buildings may be out of the game.
	 */
	static void ownerLost(Game game, Player oldPlayer, Player byPlayer) {
		labelChanged(game);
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
		if (gf != null) gf.gameFormHud.unusedUnitManager.invalidateList();
		labelChanged(game);
	}

	public static void eventPlayerPressesNextTurn(AccountDataHandler adh, Game game) {
		GameForm gf = gameForm(game);
		if (gf != null) adh.hideUnitInfoBox(gf);
	}

	public static void eventPlayerProductionChanged(Game game, Player player, int unitType) {
		labelChanged(game);
	}

	/**
	 * A defeat is told to all players in the game's messages.
	 */
	public static void eventPlayerStatusChanged(Game game, Player player, int status) {
		if (status == Player.STATUS_LOST) {
			game.getGameMessages().new MessageLogItem(game, GameMessages.EMessageTargetType.ALL_PLAYERS, null, null,
					Const.PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, new String[] { player.name });
		}
	}

	public static void eventPlayerVisibilityRefreshed(Game game, Player player, boolean callAlliesToo) {
		GameForm gf = gameForm(game);
		if (gf != null && player == game.turnHandler.currentObservingPlayer) gf.gameFormHud.unusedUnitManager.invalidateList();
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
