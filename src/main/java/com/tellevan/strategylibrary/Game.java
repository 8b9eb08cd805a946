package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.files.LoadAchievements;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadRaces;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileHandling;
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

	/**
	 * DEFINES: races, shop items and achievements; MAPS: the shipped and the user's maps.
	 * Without force only what is not loaded yet.
	 */
	public static synchronized void callReinitializer(Context context, EReinitializeType type, boolean force) {
		AssetManager am = context.getAssets();
		if (type == EReinitializeType.DEFINES) {
			if (!force && Races.races.size() > 0) return;
			LoadRaces.loadRaces(am);
			LoadShopItems.loadShopItems(am);
			LoadAchievements.loadAchievements(am);
		} else {
			if (!force && !Maps.maps.isEmpty()) return;
			LoadMaps.loadMaps(context);
			LoadMaps.loadMapsUserCreated(context, null);
		}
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

	/**
	 * The winners share the bets of all players; a loser gets nothing.
	 */
	public int getBetReward(String playerGlobalID) {
		Player player = getPlayerByID(playerGlobalID);
		if (!isBetGame() || player == null || player.getStatus() != Player.STATUS_WON) return 0;
		int winners = 0;
		for (Player p : players) {
			if (!p.isNeutral() && p.getStatus() == Player.STATUS_WON) winners++;
		}
		return bet * getNonNeutralPlayerCount() / winners;
	}

	/**
	 * A bet counts only in a network game won against people: null when valid, else the reason.
	 */
	public String isBetGameValidText(String playerGlobalID) {
		if (!isNetworkGame) return Lang.getString(R.string.game_bet_invalid_not_network);
		for (Player p : players) {
			if (!p.isNeutral() && !ZTSPacket.cmpString(p.globalID, playerGlobalID) && p.isAiControlledButWasHumanBefore())
				return Lang.getString(R.string.game_bet_invalid_kicked);
		}
		return null;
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

	/**
	 * Players without units lose. The game is over when one side (a player and its allies) is
	 * left, when the turn limit is passed (the side owning the most wins), when the user was given
	 * the win, or when the only human of a local game lost. Then the observer gets the game-over
	 * dialog. A network game waiting for joiners goes on. Returns true when the game is over.
	 */
	public boolean gameOverCheck(Player player, Player killer) {
		if (status == EGameStatus.GAME_OVER) return true;
		if (status == EGameStatus.WAIT_JOINER) return false;
		Player observer = getLoggedPlayer();
		for (Player p : players) {
			boolean lost = USER_WIN_GAME_ON_NEXT_CHECK && observer != null && !p.isAlly(observer);
			if (!p.isNeutral() && p.isPlaying() && (lost || mWorldMap.getAllPlayerUnits(p, 0).isEmpty())) p.setStatus(Player.STATUS_LOST);
		}
		USER_WIN_GAME_ON_NEXT_CHECK = false;
		Player top = null;
		boolean oneSide = true;
		int humans = 0;
		for (Player p : players) {
			if (p.isNeutral() || !p.isPlaying()) continue;
			if (p.controller == Defines.EController.HUMAN || p.controller == Defines.EController.MULTIPLAYER) humans++;
			if (top != null && !top.isAlly(p)) oneSide = false;
			if (top == null || p.getOwnedThingsCost() > top.getOwnedThingsCost()) top = p;
		}
		boolean turnLimit = maxTurnLimit != null && maxTurnLimit > 0 && getTurnNumber() > maxTurnLimit;
		if (!oneSide && !turnLimit && (isNetworkGame || humans > 0)) return false;
		status = EGameStatus.GAME_OVER;
		for (Player p : players) {
			if (!p.isNeutral() && p.isPlaying()) p.setStatus(top != null && top.isAlly(p) ? Player.STATUS_WON : Player.STATUS_LOST);
		}
		if (Defines.isL()) Defines.logv("gameOverCheck", "game over, checked:" + (player == null ? null : player.name) + " by:" + (killer == null ? null : killer.name));
		if (observer != null) {
			mWorldMap.mapUiConnector.gameOverForObservingPlayer(observer.getStatus() != Player.STATUS_WON, getTurnNumber(), observer.getScoreEndGame(), extraMessage);
		}
		return true;
	}

	/**
	 * Saves the game on the phone; a network game is also sent to the server when isSend.
	 */
	public void saveAndSendGame(boolean isSend) {
		Context context = mWorldMap.context;
		LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE, null, this, null, false, 0);
		if (isSend && isNetworkGame) {
			LocalSaveManager.getLs(context).netSendGameToServerIfNeeded((Activity) context, globalGameID, null, false, false);
		}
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

		/**
		 * The unit's properties are set anew, so the caches built from the old ones go.
		 */
		public void initUnitProperties(Unit unit) {
			unit.cachedHighlight = null;
			unit.getFactoryBuildableUnitTypesCache = null;
			unit.unitCanBuildTheseTypes = null;
		}

		/**
		 * The healthy share of the mobile units, in percent (min, max), by army class in EUnitArmyType order.
		 */
		static final float[][] HEALTHY_ARMY_RATIOS = {{10, 30}, {40, 80}, {0, 20}, {0, 10}, {5, 15}};

		public float getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armyClass) {
			return HEALTHY_ARMY_RATIOS[armyClass.ordinal()][1];
		}

		public float getHealthyArmyRatioMinValue(Unit.EUnitArmyType armyClass) {
			return HEALTHY_ARMY_RATIOS[armyClass.ordinal()][0];
		}

		/**
		 * The technologies with a rule of their own, by unit type name.
		 */
		static final String TECH_STEALING = "TECH_STEALING", TECH_STEALING_DEFENSE = "TECH_STEALING_DEFENSE", TECH_LOYALTY = "TECH_LOYALTY",
				TECH_SEE_ALLY_LOS = "TECH_SEE_ALLY_LOS", TECH_BONE_SIGHT = "TECH_BONE_SIGHT", TECH_NATURE_CALL = "TECH_NATURE_CALL";

		boolean hasTechNamed(Player player, String techName) {
			return player.hasTech(FileHandling.translateUnitTypeNameToId(techName));
		}

		public boolean hasTechStealing(Player player) {
			return hasTechNamed(player, TECH_STEALING);
		}

		public boolean hasTechStealingDefense(Player player) {
			return hasTechNamed(player, TECH_STEALING_DEFENSE);
		}

		public boolean hasTechLoyalty(Player player) {
			return hasTechNamed(player, TECH_LOYALTY);
		}

		public boolean isTechSeeAllyLOS(int tech) {
			return tech != Unit.NO_UNIT && tech == FileHandling.translateUnitTypeNameToId(TECH_SEE_ALLY_LOS);
		}

		public boolean hasTechSeeAllyLOS(Player player) {
			return hasTechNamed(player, TECH_SEE_ALLY_LOS);
		}

		public boolean hasTechBoneSight(Player player) {
			return hasTechNamed(player, TECH_BONE_SIGHT);
		}

		public boolean hasTechNatureCall(Player player) {
			return hasTechNamed(player, TECH_NATURE_CALL);
		}

		/**
		 * The property changing types of the player's units on the map; null if there are none.
		 */
		public ArrayList<Integer> hasTechPropertyChange(Player player) {
			ArrayList<Integer> ret = null;
			for (Unit u : player.map.getAllPlayerUnits(player, 0)) {
				if (u.isPropChanger() && (ret == null || !ret.contains(u.type))) {
					if (ret == null) ret = new ArrayList<>();
					ret.add(u.type);
				}
			}
			return ret;
		}
	}
}
