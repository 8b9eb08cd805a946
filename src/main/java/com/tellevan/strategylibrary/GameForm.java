package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;

import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.gui.TouchManager;
import com.tellevan.strategylibrary.gui.hud.LayoutManager;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.Font;
import org.andengine.ui.activity.SimpleBaseGameActivity;

import java.util.ArrayList;

/**
 * The game screen: creates a new game from createThisGame or loads the saved game named by the
 * "ld_game" extra, and hosts the map scene, the HUD and the map editor tools.
 */
public class GameForm extends SimpleBaseGameActivity {

	public static final int CAMERA_WIDTH = 800;
	public static final int CAMERA_HEIGHT = 480;

	public static Engine staticEngine;
	public static ThrowedExceptions throwResourceLoadException = new ThrowedExceptions();
	public static boolean preventServiceRun = false;

	public static MapCreateParam createThisGame;
	public static String createThisGameKeepThisGameID;
	public static MapIdent createThisGameModifyMapIdent;

	public static boolean isModifyMode = false;
	public static boolean isModifyUnitsMode = false;
	public static boolean modifyTerrainMode = false;
	public static TerrainTileDefinition modifyTerrainModeSelectedTerrainDefinition;
	public static int modifyUnitsModeSelectedUnitType;
	public static Player modifyUnitsModeSelectedPlayer;

	public enum EModifyMapTool { STAMP, FILL, PICK, ERASE_UNIT, ERASE_DECOR }

	public enum EReadonlyModes { NONE, PERMANENT, PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK }

	public interface OnBuildListener {
		void onBuild(WorldMap.TileLocation tile);
	}

	public interface OnLoadProgressListener {
		void onLoadProgress(String text);

		void onLoadProgress(int textId);
	}

	/**
	 * The options of a new game, filled by the setup screen.
	 */
	public static class MapCreateParam {
		public Defines.EController difficulty;
		public String mapName;
		public String gameName;
		public String password;
		public Integer bet;
		public int mapSizeRow;
		public int mapSizeColumn;
		public WorldMap.EMapStartingUnits mapStartingUnits;
		public WorldMap.EMapVisibility mapVisibility;
		public int maxPop;
		public WorldMap.EMapTCs numberOfTCs;
		public WorldMap.EMapTechs mapTechs;
		public int maxTurnLimit;
		public int maxWaitMinutesToTakeTurn;
		public WorldMap.EMapUpgrades mapUpgrades;
		public WorldMap.Tile[][] tileTerrain;
		public MapCreateParamPlayer[] players;
		public Integer reliabilityFilter;
		public boolean isMuliplayerGame;
		public boolean isMapDesignDraft;
		ArrayList<Game.EGameSpecOption> specOptions;

		public void addSpecOption(Game.EGameSpecOption option) {
			if (specOptions == null) specOptions = new ArrayList<>();
			if (!specOptions.contains(option)) specOptions.add(option);
		}

		public boolean hasSpecOption(Game.EGameSpecOption option) {
			return specOptions != null && specOptions.contains(option);
		}

		public boolean isBetGame() {
			return bet != null && bet > 0;
		}
	}

	public static class MapCreateParamPlayer {
		public String name;
		public int race;
		public int team;
		public Defines.EController controllerType;
		public Defines.EColors color;
		public String playerGlobalID;
		public String gcmRegID;

		public MapCreateParamPlayer(String name, int race, int team, Defines.EController controllerType, Defines.EColors color, String playerGlobalID, String gcmRegID) {
			this.name = name;
			this.race = race;
			this.team = team;
			this.controllerType = controllerType;
			this.color = color;
			this.playerGlobalID = playerGlobalID;
			this.gcmRegID = gcmRegID;
		}
	}

	/**
	 * Undo savepoints of the map editor.
	 */
	public static class GameManager {
		public void undoSavepointClear() {
			throw new UnsupportedOperationException("mapedit");
		}

		public void undoSavepointSet(Game game) {
			throw new UnsupportedOperationException("mapedit");
		}

		public void undoSavepointLoad(Game game) {
			throw new UnsupportedOperationException("mapedit");
		}
	}

	public static class GameUtils {
		public void centerOnPlayerSomething(Player player) {
			throw new UnsupportedOperationException("game");
		}
	}

	/**
	 * The growing mark of a long tap that sets a waypoint.
	 */
	public static class WaypointEntry {
		public void showWaypointEntryPercent(int row, int column, float percent) {
			throw new UnsupportedOperationException("game");
		}

		public void hideWaypointEntry() {
			throw new UnsupportedOperationException("game");
		}
	}

	public static class WaypointToConfirm {
		public void showWayPointToConfirm(int row, int column) {
			throw new UnsupportedOperationException("game");
		}
	}

	public Ui ui;
	public Game game;
	public AccountDataHandler adh;
	public Ai ai;
	public LayoutManager layoutManager;
	public HUD hud;
	public Entity hudContent;
	public Scene scene;
	public SmoothCamera mCamera;
	public Font mFont;
	public Handler handler;
	public GameFormHud gameFormHud;
	public GameManager gameManager;
	public GameUtils gameUtils;
	public SpotTextManager spotTextManager;
	public ActionListManager actionListManager;
	public BuildConfirmationHandler buildConfirmationHandler;
	public WaypointModeHandler waypointModeHandler;
	public WaypointEntry waypointEntry;
	public WaypointToConfirm waypointToConfirm;
	public TouchManager touchManager;
	public EReadonlyModes readonlyMode = EReadonlyModes.NONE;
	boolean readonlyModeTemporary = false;
	public EModifyMapTool modifyMapTool = EModifyMapTool.STAMP;
	public boolean modifyMapAutotileing = true;
	public boolean modifyMapScrollLocked = false;

	public static EngineOptions getEngineOptions(Activity activity) {
		SmoothCamera camera = new SmoothCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, CAMERA_WIDTH, CAMERA_HEIGHT, 1f);
		return new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT), camera);
	}

	public static void resourcesLoadSequence0(Activity activity, OnLoadProgressListener listener) {
		throw new UnsupportedOperationException("data");
	}

	public static void resourcesLoadSequence1_1(Activity activity, OnLoadProgressListener listener, long startTime) {
		throw new UnsupportedOperationException("data");
	}

	public static void resourcesLoadSequence1_2(Activity activity, OnLoadProgressListener listener, long startTime) {
		throw new UnsupportedOperationException("data");
	}

	public static void resourcesLoadSequence2(AssetManager assets) {
		throw new UnsupportedOperationException("data");
	}

	public static boolean isResourceCacheOk() {
		throw new UnsupportedOperationException("data");
	}

	public static void resourceCacheDestroy(boolean alsoEngine) {
		throw new UnsupportedOperationException("data");
	}

	public static void ruinResourceTerrains() {
		throw new UnsupportedOperationException("data");
	}

	/**
	 * Screens behind the splash need the loaded resources; without them they close.
	 */
	public static void quitIfNoResources(Activity activity) {
		if (staticEngine == null) activity.finish();
	}

	public static void terminateAppRun(Activity activity) {
		throw new UnsupportedOperationException("start");
	}

	@Override
	public EngineOptions onCreateEngineOptions() {
		return getEngineOptions(this);
	}

	/**
	 * The engine made by the splash screen holds the loaded textures, so it is reused.
	 */
	@Override
	public Engine onCreateEngine(EngineOptions pEngineOptions) {
		if (staticEngine == null) staticEngine = new Engine(pEngineOptions);
		mCamera = (SmoothCamera) staticEngine.getCamera();
		return staticEngine;
	}

	@Override
	protected void onCreateResources() {
		throw new UnsupportedOperationException("game");
	}

	@Override
	protected Scene onCreateScene() {
		throw new UnsupportedOperationException("game");
	}

	public Engine getEngineCustom() {
		return getEngine();
	}

	public ActionListManager getActionListManager() {
		return actionListManager;
	}

	public boolean isReadonlyMode() {
		return readonlyModeTemporary || readonlyMode != EReadonlyModes.NONE;
	}

	/**
	 * Read-only even for skipping a timed-out player's turn.
	 */
	public boolean isReadonlyModeForSkipping() {
		return readonlyModeTemporary || readonlyMode == EReadonlyModes.PERMANENT;
	}

	public boolean isReadonlyModeEmulateOtherMultiPlayer() {
		return readonlyMode != EReadonlyModes.NONE;
	}

	public void setReadonlyModePermanent(boolean canKick) {
		readonlyMode = canKick ? EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK : EReadonlyModes.PERMANENT;
	}

	public void setReadonlyModeTemporary(boolean isReadonly) {
		readonlyModeTemporary = isReadonly;
	}

	public boolean canUseOffensiveShopEffects() {
		throw new UnsupportedOperationException("game");
	}

	public void consumeShopItemInGame(int itemID, Player player) {
		EventHandler.eventUpgradeEffectUsed(adh, true);
		adh.consumeShopItem(itemID);
		player.useUpgradeConsumable();
	}

	public void sceneRegisterTouchArea(ITouchArea area) {
		scene.registerTouchArea(area);
	}

	public void detachAnything(IEntity entity) {
		if (entity == null) return;
		Engine.EngineLock lock = getEngineCustom().getEngineLock();
		lock.lock();
		entity.detachSelf();
		lock.unlock();
	}
}
