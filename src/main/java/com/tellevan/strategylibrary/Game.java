package com.tellevan.strategylibrary;

import android.content.Context;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One running game: its players (the neutral player is the last one), world map, turn handler
 * and the options it was created with. Saved and loaded as a whole; the transient fields are
 * rebuilt after loading.
 */
public class Game {

	public enum EAnimSkip { ANIM, NO_ANIM, NO_VISIBILITY }
	public enum EGameSpecOption { ONLY_FRIENDS }
	public enum EGameStatus { WAIT_JOINER, WAIT_PLAYER_TURN, GAME_OVER }
	public enum EReinitializeType { DEFINES, MAPS }

	public static Const consts = new Const();
	public static Units units = new Units();

	public Player[] players;
	public Player playerNeutral;
	public WorldMap mWorldMap;
	public TurnHandler turnHandler;
	public EGameStatus status = EGameStatus.WAIT_PLAYER_TURN;
	public String globalGameID;
	public String gameName;
	public String password;
	public Integer bet;
	public Defines.EController difficulty;
	public int maxPop = Defines.DEFAULT_MAX_POP;
	public Integer maxTurnLimit = 0;
	public Integer maxWaitMinutesToTakeTurn;
	public int maxUsableUpgrades;
	public Integer reliabilityFilter;
	public MapIdent modifiedMapIdent;
	public String extraMessage = "";
	public boolean isNetworkGame;
	public WorldMap.EMapStartingUnits onCreateMapStartingUnits;
	public WorldMap.EMapTechs onCreateMapTechs;
	public WorldMap.EMapUpgrades onCreateMapUpgrades;
	public WorldMap.EMapTCs onCreateNumberOfTCs;
	public transient EAnimSkip userAskedForSkippingAnimations = EAnimSkip.ANIM;
	public boolean USER_WIN_GAME_ON_NEXT_CHECK = false;
	ArrayList<EGameSpecOption> specOptions;
	TriggerManager.Trigger[] triggers;
	GameMessages gameMessages;
	int turnGlobalCounter = 0;
	int idCounter = 0;

	public static int[] getBuildableUnits() {
		return Unit.buildOrderUnitsLoaded;
	}

	public static int[] getBuildableTechnologies() {
		return Unit.buildOrderTechsLoaded;
	}

	public static int[] getNonBuildableUnits() {
		return Unit.buildNotOrderUnitsLoaded;
	}

	public static ArrayList<Integer> getBuildableUnitsArrayList() {
		return toList(getBuildableUnits());
	}

	public static ArrayList<Integer> getBuildableTechnologiesArrayList() {
		return toList(getBuildableTechnologies());
	}

	static ArrayList<Integer> toList(int[] arr) {
		ArrayList<Integer> ret = new ArrayList<>();
		if (arr != null) {
			for (int i : arr) ret.add(i);
		}
		return ret;
	}

	public static String getLoggedPlayerGlobalID() {
		return AccountDataHandler.getLoggedPlayerGlobalID();
	}

	public static void callReinitializer(Context context, EReinitializeType type) {
		callReinitializer(context, type, false);
	}

	public static void callReinitializer(Context context, EReinitializeType type, boolean force) {
		throw new UnsupportedOperationException("data");
	}

	public Player getLoggedPlayer() {
		return getLoggedPlayer(null);
	}

	/**
	 * In a network game the player of the logged account, otherwise the observing player.
	 */
	public Player getLoggedPlayer(Context context) {
		if (isNetworkGame) {
			return getPlayerByID(context == null ? AccountDataHandler.getLoggedPlayerGlobalID() : AccountDataHandler.getLoggedPlayerGlobalID(context));
		}
		return turnHandler == null ? null : turnHandler.currentObservingPlayer;
	}

	public Player getPlayerByID(String globalID) {
		for (Player p : players) {
			if (ZTSPacket.cmpString(p.globalID, globalID)) return p;
		}
		return null;
	}

	public int getPlayerIndex(Player player) {
		for (int i = 0; i < players.length; i++) {
			if (players[i] == player) return i;
		}
		return -1;
	}

	public int getPlayerNextJoinableMultiplayerIndex() {
		for (int i = 0; i < players.length; i++) {
			Player p = players[i];
			if (p.controller == Defines.EController.MULTIPLAYER && p.getStatus() == Player.STATUS_WAIT_TO_JOIN) return i;
		}
		return -1;
	}

	public Player getPlayerNextJoinableMultiplayer() {
		int i = getPlayerNextJoinableMultiplayerIndex();
		return i == -1 ? null : players[i];
	}

	/**
	 * The ally lists of every player refer to global IDs, so they follow the change.
	 */
	public void changePlayerGlobalID(Player player, String newGlobalID) {
		String oldID = player.globalID;
		for (Player p : players) {
			if (p.allyGlobalIDs == null) continue;
			for (int i = 0; i < p.allyGlobalIDs.size(); i++) {
				if (ZTSPacket.cmpString(p.allyGlobalIDs.get(i), oldID)) p.allyGlobalIDs.set(i, newGlobalID);
			}
		}
		player.globalID = newGlobalID;
	}

	public int getNonNeutralPlayerCount() {
		int cnt = 0;
		for (Player p : players) {
			if (!p.isNeutral()) cnt++;
		}
		return cnt;
	}

	public boolean isHotseatGame() {
		if (isNetworkGame) return false;
		int humans = 0;
		for (Player p : players) {
			if (p.controller == Defines.EController.HUMAN) humans++;
		}
		return humans > 1;
	}

	public boolean isLoggedPlayerTurn() {
		return turnHandler != null && turnHandler.currentPlayer != null
				&& ZTSPacket.cmpString(turnHandler.currentPlayer.globalID, getLoggedPlayerGlobalID());
	}

	public boolean isPrivateGame() {
		return !ZTSPacket.isStrEmpty(password);
	}

	public boolean isBetGame() {
		return bet != null && bet > 0;
	}

	public int getBetReward(String playerGlobalID) {
		throw new UnsupportedOperationException("game");
	}

	public String isBetGameValidText(String playerGlobalID) {
		throw new UnsupportedOperationException("game");
	}

	public boolean isMapDesignRunnedMap() {
		return modifiedMapIdent != null;
	}

	public MapIdent getMapIdent() {
		if (modifiedMapIdent != null) return modifiedMapIdent;
		return Maps.getMap(mWorldMap.mapName);
	}

	public boolean hasSpecOption(EGameSpecOption option) {
		return specOptions != null && specOptions.contains(option);
	}

	public boolean canUseUpgrades() {
		return onCreateMapUpgrades != null && onCreateMapUpgrades != WorldMap.EMapUpgrades.NO;
	}

	public boolean canUseFunUpgradeUnits() {
		return canUseUpgrades();
	}

	public TriggerManager.Trigger[] getTriggers() {
		return triggers;
	}

	public void setTriggers(TriggerManager.Trigger[] triggers) {
		this.triggers = triggers;
	}

	public GameMessages getGameMessages() {
		if (gameMessages == null) gameMessages = new GameMessages();
		return gameMessages;
	}

	/**
	 * Counts every ended player turn; a round is one turn of each player, the neutral included.
	 */
	public void turnGlobalCounterIncrement() {
		turnGlobalCounter++;
	}

	public int getTurnNumber() {
		return turnGlobalCounter / players.length + 1;
	}

	public synchronized int idNextval() {
		return ++idCounter;
	}

	public boolean gameOverCheck(Player player, Player killer) {
		throw new UnsupportedOperationException("game");
	}

	public void saveAndSendGame(boolean isLocalOnly) {
		throw new UnsupportedOperationException("game");
	}

	/**
	 * Unit type tables shared by all games, built from the unit samples.
	 */
	public static class Units {
		Context context;
		int[] allUnitTypes;
		HashMap<String, Integer> arrTMXPropertyUnitTypeRelation;
		float maxUnitValue;

		public void setContext(Context context) {
			this.context = context;
		}

		public int getNoUnitTypeID() {
			return Unit.NO_UNIT;
		}

		public int[] getAllUnitTypes() {
			return allUnitTypes == null ? new int[0] : allUnitTypes;
		}

		/**
		 * Fills the arrays from the samples, so lookups need no iteration later.
		 */
		public void finalizeArrays() {
			allUnitTypes = new int[UnitSamples.samples.size()];
			arrTMXPropertyUnitTypeRelation = new HashMap<>();
			maxUnitValue = 0;
			for (int i = 0; i < UnitSamples.samples.size(); i++) {
				Unit u = UnitSamples.samples.valueAt(i);
				allUnitTypes[i] = UnitSamples.samples.keyAt(i);
				arrTMXPropertyUnitTypeRelation.put(u.unitTypeName, allUnitTypes[i]);
				maxUnitValue = Math.max(maxUnitValue, u.hpMax + u.power + u.hpMax * 0.1F);
			}
		}

		public HashMap<String, Integer> getArrTMXPropertyUnitTypeRelation() {
			if (arrTMXPropertyUnitTypeRelation == null) finalizeArrays();
			return arrTMXPropertyUnitTypeRelation;
		}

		public float getMaxUnitValue() {
			if (allUnitTypes == null) finalizeArrays();
			return maxUnitValue;
		}

		public void initUnitProperties(Unit unit) {
			throw new UnsupportedOperationException("game");
		}

		public float getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armyClass) {
			throw new UnsupportedOperationException("ai");
		}

		public float getHealthyArmyRatioMinValue(Unit.EUnitArmyType armyClass) {
			throw new UnsupportedOperationException("ai");
		}

		public boolean hasTechStealing(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public boolean hasTechStealingDefense(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public boolean hasTechLoyalty(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public boolean isTechSeeAllyLOS(int tech) {
			throw new UnsupportedOperationException("game");
		}

		public boolean hasTechSeeAllyLOS(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public boolean hasTechBoneSight(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public boolean hasTechNatureCall(Player player) {
			throw new UnsupportedOperationException("game");
		}

		public ArrayList<Integer> hasTechPropertyChange(Player player) {
			throw new UnsupportedOperationException("game");
		}
	}
}
