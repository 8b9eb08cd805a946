/*
 * Stores each game as Gson JSON in two files, named by game id, under the app's files folder: the
 * full game and its GameListData summary. One shared instance serves all callers. Its public load,
 * save, list and delete methods are synchronized on it, and saveGameSyncedWithOptions takes the
 * same lock to read, save and amend a summary in one step. Writes go to a temporary file first and
 * are then renamed into place. netSendGameToServerIfNeeded reads both files, joins on the server
 * if a join is pending, and uploads the zipped game; on success it stamps the stored summary's
 * sync time.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Keeps the games saved on the phone: one file per game holding the whole game, and a small list
 * entry per game (GameListData) that lists and setup screens read without loading the game.
 */
public class LocalSaveManager {

	public enum ESaveGameOptions { SAVE, SYNC_STATUS, MULTI_WAIT_MINUTES }
	/**
	 * OK is a server OK, and NULLRESULT means nothing was sent; VERSION_DIFF_DO_REFRESH is any
	 * other server answer, including a failed join.
	 */
	public enum ENetSendGameToServerAttempt { OK, NULLRESULT, VERSION_DIFF_DO_REFRESH }

	public interface OnNetSendGameToServerAttemptListener {
		void OnNetSendGameToServerAttempt(ENetSendGameToServerAttempt result);
	}

	static final String FOLDER = "saved_games";
	static final String EXT_GAME = ".game";
	static final String EXT_LIST = ".list";
	/** a private game waiting this long for joiners opens to everyone */
	static final int OPENED_AFTER_WAIT_MINUTES = 24 * 60;

	/**
	 * Created on first use by getLs; contexts passed to later getLs calls are ignored.
	 */
	private static LocalSaveManager ls;
	Context context;
	Gson gson = new Gson();

	LocalSaveManager(Context context) {
		// The application context outlives any Activity, so the singleton keeps no screen alive.
		this.context = context.getApplicationContext();
	}

	public static LocalSaveManager getLs() {
		return getLs(ZTSApplication.getContext());
	}

	public static synchronized LocalSaveManager getLs(Context context) {
		if (ls == null) ls = new LocalSaveManager(context);
		return ls;
	}

	/**
	 * A summary of a saved game.
	 */
	public static class GameListData {
		public String globalGameID;
		public String gameName;
		public String password;
		public Integer bet;
		public Game.EGameStatus gameStatus;
		public boolean isNetworkGame;
		public String currentPlayerGlobalID;
		public String mapName;
		public int mapSizeRows;
		public int mapSizeColumns;
		public WorldMap.EMapStartingUnits mapStartingUnits;
		public WorldMap.EMapTechs mapTechs;
		public WorldMap.EMapUpgrades mapUpgrades;
		public WorldMap.EMapVisibility mapVisibility;
		public WorldMap.EMapTCs numberOfTCs;
		public int maxPop;
		public Integer maxTurnLimit;
		public Integer maxWaitMinutesToTakeTurn;
		public Integer reliabilityFilter;
		/**
		 * Only non-neutral players, in game order.
		 */
		public GameForm.MapCreateParamPlayer[] onCreatePlayers;
		/**
		 * Package-private, yet Gson still writes and reads it, because Gson handles fields of any
		 * access level unless they are transient.
		 */
		ArrayList<Game.EGameSpecOption> specOptions;
		/** when the status (whose turn it is) was last synced with the server */
		public long netStatusTs;
		/**
		 * The constructor never sets this or netStatusTs, so a summary built from a game starts at
		 * false and 0.
		 */
		boolean netJoinPending;

		GameListData(Game game) {
			globalGameID = game.globalGameID;
			gameName = game.gameName;
			password = game.password;
			bet = game.bet;
			gameStatus = game.status;
			isNetworkGame = game.isNetworkGame;
			// Stays null when the game has no turn handler or current player yet.
			if (game.turnHandler != null && game.turnHandler.currentPlayer != null)
				currentPlayerGlobalID = game.turnHandler.currentPlayer.globalID;
			mapName = game.mWorldMap.mapName;
			mapSizeRows = game.mWorldMap.mapSizeRows;
			mapSizeColumns = game.mWorldMap.mapSizeColumns;
			mapStartingUnits = game.onCreateMapStartingUnits;
			mapTechs = game.onCreateMapTechs;
			mapUpgrades = game.onCreateMapUpgrades;
			mapVisibility = game.mWorldMap.mapVisiblity;
			numberOfTCs = game.onCreateNumberOfTCs;
			maxPop = game.maxPop;
			maxTurnLimit = game.maxTurnLimit;
			maxWaitMinutesToTakeTurn = game.maxWaitMinutesToTakeTurn;
			reliabilityFilter = game.reliabilityFilter;
			specOptions = game.specOptions;
			ArrayList<GameForm.MapCreateParamPlayer> pl = new ArrayList<>();
			for (Player p : game.players) {
				if (p.isNeutral()) continue;
				pl.add(new GameForm.MapCreateParamPlayer(p.name, p.raceOfPlayer, p.getTeamNumber(), p.controller, p.getColor(), p.globalID, p.gcmRegID));
			}
			onCreatePlayers = pl.toArray(new GameForm.MapCreateParamPlayer[0]);
		}

		public boolean hasSpecOption(Game.EGameSpecOption option) {
			return specOptions != null && specOptions.contains(option);
		}

		// only a network game's player can run out of time
		public boolean isTimeoutedToBeSkippable() {
			if (!isNetworkGame) return false;
			// Example: a limit of 60 minutes is 3,600,000 ms, so a summary synced 61 minutes ago
			// that is waiting on another player's turn is skippable. A netStatusTs of 0 (never
			// synced) or a null or zero limit never is. The long multiplier keeps large limits
			// from overflowing int.
			return gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN && maxWaitMinutesToTakeTurn != null && maxWaitMinutesToTakeTurn > 0 && netStatusTs > 0
					&& !ZTSPacket.cmpString(currentPlayerGlobalID, AccountDataHandler.getLoggedPlayerGlobalID())
					&& System.currentTimeMillis() - netStatusTs > maxWaitMinutesToTakeTurn * 60000L;
		}

		/**
		 * 1440 minutes or more counts as opened; 1439 still waits, so isWaitingForBeingPassworded
		 * is true.
		 */
		public static boolean isOpened(int waitMinutesInfo) {
			return waitMinutesInfo >= OPENED_AFTER_WAIT_MINUTES;
		}

		public static boolean isWaitingForBeingPassworded(int waitMinutesInfo) {
			return !isOpened(waitMinutesInfo);
		}
	}

	File getFolder() {
		File f = new File(context.getFilesDir(), FOLDER);
		if (!f.exists()) f.mkdirs();
		return f;
	}

	File getFile(String gameID, String ext) {
		return new File(getFolder(), gameID + ext);
	}

	/**
	 * Returns null for a missing or unreadable file, so callers treat both as no data.
	 */
	String readFile(File f) {
		if (!f.exists()) return null;
		try (FileInputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[(int) f.length()];
			int off = 0;
			// read may return fewer bytes than asked, hence the loop; if the file shrank
			// meanwhile, only the bytes actually read are decoded.
			while (off < buf.length) {
				int r = in.read(buf, off, buf.length - off);
				if (r < 0) break;
				off += r;
			}
			return new String(buf, 0, off, StandardCharsets.UTF_8);
		} catch (Exception e) {
			Defines.loge("LocalSaveManager", "read failed:" + f + " " + Log.getStackTraceString(e));
			return null;
		}
	}

	void writeFile(File f, String text) {
		// Writing to a side file and then renaming it means a failed write leaves the previous
		// save intact; both kinds of failure surface as RuntimeException.
		File tmp = new File(f.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(tmp)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new RuntimeException("Saving failed: " + f, e);
		}
		if (!tmp.renameTo(f)) throw new RuntimeException("Saving failed: " + f);
	}

	public synchronized void saveGameToPhone(Game game) {
		// The summary is rebuilt from the game, so its sync fields fall back to 0 and false;
		// saveGameSyncedWithOptions restores them.
		writeFile(getFile(game.globalGameID, EXT_GAME), gson.toJson(game));
		writeFile(getFile(game.globalGameID, EXT_LIST), gson.toJson(new GameListData(game)));
	}

	/**
	 * The loaded game holds no transient references yet; the game screen rebuilds them.
	 */
	public synchronized Game loadGameFromPhone(String gameID, GameForm.OnLoadProgressListener listener) {
		String json = readFile(getFile(gameID, EXT_GAME));
		if (json == null) return null;
		// Called only once the file is found, before parsing.
		if (listener != null) listener.onLoadProgress(gameID);
		return gson.fromJson(json, Game.class);
	}

	public synchronized GameListData getGameListData(String gameID) {
		String json = readFile(getFile(gameID, EXT_LIST));
		return json == null ? null : gson.fromJson(json, GameListData.class);
	}

	public synchronized ArrayList<GameListData> getGameListDatas() {
		ArrayList<GameListData> ret = new ArrayList<>();
		File[] files = getFolder().listFiles();
		if (files == null) return ret;
		for (File f : files) {
			// Only summaries count; .game files and leftover .tmp files are skipped, and so are
			// unreadable ones. The order follows listFiles and is not defined.
			if (!f.getName().endsWith(EXT_LIST)) continue;
			String json = readFile(f);
			if (json != null) ret.add(gson.fromJson(json, GameListData.class));
		}
		return ret;
	}

	public synchronized void delGame(String gameID) {
		getFile(gameID, EXT_GAME).delete();
		getFile(gameID, EXT_LIST).delete();
	}

	public synchronized void delGamesOfThisMapName(String mapName) {
		for (GameListData d : getGameListDatas()) {
			if (ZTSPacket.cmpString(d.mapName, mapName)) delGame(d.globalGameID);
		}
	}

	/**
	 * The id of a saved game played on the given map; network games count only when asked for.
	 */
	public synchronized String getGlobalIDForMapName(String mapName, boolean includeNetworkGames) {
		for (GameListData d : getGameListDatas()) {
			// Returns the first match in listing order, so when several games share a map, which
			// one comes back is unspecified.
			if (ZTSPacket.cmpString(d.mapName, mapName) && (includeNetworkGames || !d.isNetworkGame)) return d.globalGameID;
		}
		return null;
	}

	/**
	 * Uploads the saved network game (after joining it on the server when the join is pending). NULLRESULT: not a
	 * network game, nothing sent; a refusal of the server gives VERSION_DIFF_DO_REFRESH; a technical error is shown.
	 */
	public void netSendGameToServerIfNeeded(final Activity activity, final String gameID, final OnNetSendGameToServerAttemptListener listener, boolean isForced, boolean showProgress) {
		final Game game = loadGameFromPhone(gameID, null);
		final GameListData data = getGameListData(gameID);
		// && binds tighter than ||, so this stops when either file is missing, or for a local game
		// unless isForced is set.
		if (game == null || data == null || !game.isNetworkGame && !isForced) {
			if (listener != null) listener.OnNetSendGameToServerAttempt(ENetSendGameToServerAttempt.NULLRESULT);
			return;
		}
		if (showProgress) Toast.makeText(context, R.string.server_loading, Toast.LENGTH_SHORT).show();
		final String user = AccountDataHandler.getLoggedPlayerGlobalID();
		StringBuilder players = new StringBuilder();
		int slots = 0;
		// Example: humans A and B plus one multiplayer seat still waiting to join give players
		// "A,B" and slots 1; neutral players and other controllers appear in neither.
		for (Player p : game.players) {
			if (p.controller == Defines.EController.MULTIPLAYER && p.getStatus() == Player.STATUS_WAIT_TO_JOIN) slots++;
			else if (!p.isNeutral() && (p.controller == Defines.EController.HUMAN || p.controller == Defines.EController.MULTIPLAYER))
				players.append(players.length() == 0 ? "" : ",").append(p.globalID);
		}
		// The pending join is read before it is cleared. The new timestamp goes into the info
		// parameter but is stored on the phone only after a successful upload.
		final boolean isJoin = data.netJoinPending;
		data.netStatusTs = System.currentTimeMillis();
		data.netJoinPending = false;
		final String url = Defines.URL_GAME_UPLOAD + "?project=" + Defines.APP_PREFIX + "&user=" + user + "&game=" + Uri.encode(gameID)
				+ "&players=" + Uri.encode(players.toString()) + "&slots=" + slots + "&friendsonly=" + (data.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS) ? "Y" : "N")
				+ "&current=" + Uri.encode(String.valueOf(data.currentPlayerGlobalID)) + "&status=" + data.gameStatus
				+ "&info=" + Uri.encode(ZTSPacket.Serializing.getStringZipped(gson.toJson(data)));
		final byte[] body = ZTSPacket.Serializing.getStringZipped(gson.toJson(game)).getBytes(StandardCharsets.UTF_8);
		final ZTSHttp.OnHttpFinishedListener uploaded = new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
				// On a technical error the helper deals with it and the listener is not called.
				if (Tools.handleNetTechnicalError(activity, pack)) return;
				boolean ok = ZTSPacket.cmpString(pack.result, "OK");
				Defines.logv("LocalSaveManager", "game sent:" + gameID + " " + pack.result);
				// Re-reads the summary under the lock because it may have changed while the
				// request ran, and updates only the two sync fields.
				if (ok) synchronized (LocalSaveManager.this) {
					GameListData saved = getGameListData(gameID);
					if (saved != null) {
						saved.netStatusTs = data.netStatusTs;
						saved.netJoinPending = false;
						writeFile(getFile(gameID, EXT_LIST), gson.toJson(saved));
					}
				}
				if (listener != null) listener.OnNetSendGameToServerAttempt(ok ? ENetSendGameToServerAttempt.OK : ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH);
			}
		};
		if (!isJoin) {
			new ZTSHttp.httpPostFileAttachment(body, url, uploaded).execute("");
			return;
		}
		new ZTSHttp.httpGet(Defines.URL_GAME_JOIN + "?project=" + Defines.APP_PREFIX + "&user=" + user + "&game=" + Uri.encode(gameID), new ZTSHttp.OnHttpFinishedListener() {
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
				// A failed join skips the upload and hands the join's answer to uploaded, which
				// either shows a technical error or reports VERSION_DIFF_DO_REFRESH.
				if (!pack.hasTechnicalError() && ZTSPacket.cmpString(pack.result, "OK"))
					new ZTSHttp.httpPostFileAttachment(body, url, uploaded).execute("");
				else
					uploaded.OnHttpFinished(pack);
			}
		}).execute("");
	}

	public static void saveGameSyncedWithOptions(Context context, ESaveGameOptions option1, ESaveGameOptions option2, Game game, String gameID, boolean isJoin, int waitMinutes) {
		ArrayList<ESaveGameOptions> options = new ArrayList<>();
		if (option1 != null) options.add(option1);
		if (option2 != null) options.add(option2);
		saveGameSyncedWithOptions(context, game, gameID, isJoin, waitMinutes, options.toArray(new ESaveGameOptions[0]));
	}

	/**
	 * SAVE writes the game to the phone; SYNC_STATUS notes that its status is synced with the server
	 * now (a join is noted for the next sending), MULTI_WAIT_MINUTES that its turn has waited waitMinutes.
	 */
	public static void saveGameSyncedWithOptions(Context context, Game game, String gameID, boolean isJoin, int waitMinutes, ESaveGameOptions... options) {
		LocalSaveManager lsm = getLs(context);
		// Uses the same monitor as the synchronized methods, and the lock is reentrant, so
		// reading, saving and amending the summary happen with no other save in between.
		synchronized (lsm) {
			String id = gameID != null ? gameID : game.globalGameID;
			// Read before SAVE, because saveGameToPhone rebuilds the summary with zeroed sync
			// fields; the values are copied back below.
			GameListData old = lsm.getGameListData(id);
			for (ESaveGameOptions o : options) {
				if (o == ESaveGameOptions.SAVE) {
					// A given gameID replaces the game's own id, so the files land under it.
					if (gameID != null) game.globalGameID = gameID;
					lsm.saveGameToPhone(game);
				}
			}
			GameListData d = lsm.getGameListData(id);
			// With no SAVE and no earlier summary, nothing is written.
			if (d == null) return;
			if (old != null) {
				d.netStatusTs = old.netStatusTs;
				d.netJoinPending = old.netJoinPending;
			}
			// Options apply in order, so the last timestamp wins. Example: MULTI_WAIT_MINUTES with
			// 30 sets netStatusTs to now minus 1,800,000 ms, so a 20-minute turn limit already
			// counts as exceeded.
			for (ESaveGameOptions o : options) {
				if (o == ESaveGameOptions.SYNC_STATUS) {
					d.netStatusTs = System.currentTimeMillis();
					// |= keeps a join that is already pending.
					d.netJoinPending |= isJoin;
				} else if (o == ESaveGameOptions.MULTI_WAIT_MINUTES) {
					d.netStatusTs = System.currentTimeMillis() - waitMinutes * 60000L;
				}
			}
			// Only the summary is rewritten here; the game file changes only with SAVE.
			lsm.writeFile(lsm.getFile(id, EXT_LIST), lsm.gson.toJson(d));
		}
	}
}
