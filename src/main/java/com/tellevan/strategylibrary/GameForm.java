package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import android.util.Log;

import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadCosmeticsUnit;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.files.LoadSounds;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.files.LoadTransformTypes;
import com.tellevan.strategylibrary.files.cache.ParsedJsonHandler;
import com.tellevan.strategylibrary.gui.TouchManager;
import com.tellevan.strategylibrary.gui.WallpaperHandler;
import com.tellevan.strategylibrary.gui.hud.LayoutManager;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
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
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.ui.activity.SimpleBaseGameActivity;

import java.util.ArrayList;
import java.util.Objects;
import java.util.UUID;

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
	 * The map editor: the design's terrain, the tools applied to a tapped tile, and undo savepoints
	 * of the design's terrain layers and units.
	 */
	public class GameManager {
		static final int UNDO_MAX = 30;
		final ArrayList<Object[]> savepoints = new ArrayList<>();

		public void undoSavepointClear() {
			savepoints.clear();
		}

		public void undoSavepointSet(Game game) {
			WorldMap m = game.mWorldMap;
			Terrain t = game.modifiedMapIdent.terrain;
			Unit[][] units = new Unit[m.mapSizeRows][];
			Integer[][] base = new Integer[m.mapSizeRows][], decor = new Integer[m.mapSizeRows][];
			for (int r = 0; r < m.mapSizeRows; r++) {
				units[r] = m.getTileUnits()[r].clone();
				base[r] = t.tileTerrainBase[r].clone();
				decor[r] = t.tileTerrainDecor[r].clone();
			}
			savepoints.add(new Object[] { units, base, decor });
			if (savepoints.size() > UNDO_MAX) savepoints.remove(0);
		}

		/**
		 * Puts back the tiles and units that differ from the last savepoint; a savepoint of another
		 * map size (before a resize) is dropped.
		 */
		public void undoSavepointLoad(Game game) {
			if (savepoints.isEmpty()) return;
			Object[] sp = savepoints.remove(savepoints.size() - 1);
			Unit[][] units = (Unit[][]) sp[0];
			WorldMap m = game.mWorldMap;
			Terrain t = game.modifiedMapIdent.terrain;
			if (units.length != m.mapSizeRows || units[0].length != m.mapSizeColumns) return;
			PreparedSprites.ETargetedLayers base = PreparedSprites.ETargetedLayers.TERRAIN, decor = PreparedSprites.ETargetedLayers.TERRAIN_DECOR;
			for (int r = 0; r < m.mapSizeRows; r++) {
				for (int c = 0; c < m.mapSizeColumns; c++) {
					Integer was = ((Integer[][]) sp[1])[r][c];
					if (!Objects.equals(was, t.get(r, c, base))) {
						ui.terrainTileDeletevisual(base, r, c);
						if (was == null) t.del(r, c, base);
						else ui.terrainTilePut(t, was, base, r, c);
					}
					was = ((Integer[][]) sp[2])[r][c];
					if (!Objects.equals(was, t.get(r, c, decor))) {
						if (was == null) ui.terrainDecorTileEraseSafe(r, c);
						else {
							ui.terrainTileDeletevisual(decor, r, c);
							ui.terrainTilePut(t, was, decor, r, c);
						}
					}
				}
			}
			for (int r = 0; r < m.mapSizeRows; r++) {
				for (int c = 0; c < m.mapSizeColumns; c++) {
					Unit now = m.getTileUnits()[r][c], was = units[r][c];
					if (now == was) continue;
					if (now != null && now.getSafeRow() == r && now.getSafeCol() == c) m.deleteUnit(now, null, false);
					if (was != null && was.getSafeRow() == r && was.getSafeCol() == c) ui.addUnit(was.type, was.getPlayer(), r, c);
				}
			}
		}

		/**
		 * A TMX map opened in the editor becomes a design (terrain tiles of its terrain types, a
		 * custom map key). A design shows its terrain tiles and a new game of it gets the starter
		 * units of its tiles.
		 */
		public void showMapDesign(boolean isNew) {
			WorldMap m = game.mWorldMap;
			MapIdent mi = game.getMapIdent();
			if (isModifyMode && mi.terrain == null) {
				mi.terrain = new Terrain(m.mapSizeRows, m.mapSizeColumns);
				for (int r = 0; r < m.mapSizeRows; r++) {
					for (int c = 0; c < m.mapSizeColumns; c++) {
						Integer id = Terrain.getDefaultTile();
						for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
							TerrainTileDefinition d = Maps.terrainTileDefinitions.valueAt(i);
							if (!d.obsolete && d.layer == PreparedSprites.ETargetedLayers.TERRAIN && d.terrainClassID == m.getTileTerrain()[r][c].terrainTypeID) {
								id = d.id;
								break;
							}
						}
						mi.terrain.put(r, c, PreparedSprites.ETargetedLayers.TERRAIN, id);
					}
				}
				String file = mi.mapKey.substring(mi.mapKey.lastIndexOf('/') + 1);
				mi.mapKey = Maps.C_CUSTOM_MAP_PREFIX + file.replace(".tmx", ".map");
				mi.fileName = mi.mapKey;
				mi.tileTerrain = m.getTileTerrain();
			} else if (mi != null && mi.terrain != null && mi.terrain.tileTerrainBase.length == m.mapSizeRows && mi.terrain.tileTerrainBase[0].length == m.mapSizeColumns) {
				for (int r = 0; r < m.mapSizeRows; r++) {
					for (int c = 0; c < m.mapSizeColumns; c++) {
						for (PreparedSprites.ETargetedLayers l : new PreparedSprites.ETargetedLayers[] { PreparedSprites.ETargetedLayers.TERRAIN, PreparedSprites.ETargetedLayers.TERRAIN_DECOR }) {
							Integer id = mi.terrain.get(r, c, l);
							if (id != null) ui.terrainTilePut(mi.terrain, id, l, r, c);
						}
					}
				}
				WorldMap.Tile[][] tiles = mi.tileTerrain != null ? mi.tileTerrain : m.getTileTerrain();
				if (isNew) m.tileStarterUnits = new WorldMap.TileStarterUnit[m.mapSizeRows][m.mapSizeColumns];
				for (int r = 0; isNew && r < m.mapSizeRows; r++) {
					for (int c = 0; c < m.mapSizeColumns; c++) {
						if (tiles[r][c] != null && tiles[r][c].starterUnitType > 0) m.tileStarterUnits[r][c] = new WorldMap.TileStarterUnit(tiles[r][c].starterUnitType, tiles[r][c].starterUnitPlayer);
					}
				}
			}
			if (isModifyMode) modifyUnitsModeSelectedPlayer = null;
		}

		/** The units of the design go into its tiles (player n of the game is player n of the map, 0 neutral). */
		public void storeUnitsInTiles() {
			WorldMap m = game.mWorldMap;
			for (int r = 0; r < m.mapSizeRows; r++) {
				for (int c = 0; c < m.mapSizeColumns; c++) {
					Unit u = m.getTileUnits()[r][c];
					boolean own = u != null && u.getSafeRow() == r && u.getSafeCol() == c;
					m.getTileTerrain()[r][c].starterUnitType = own ? u.type : 0;
					m.getTileTerrain()[r][c].starterUnitPlayer = own ? u.getPlayer().playerIndex : -1;
				}
			}
			game.modifiedMapIdent.tileTerrain = m.getTileTerrain();
		}

		/**
		 * A tap on the map in the editor. A tile asked for by the triggers page is handed back to it.
		 * In placement mode the picker takes the unit or tile there; the other tools change the tile
		 * (FILL also the connected tiles of the same terrain, or the contiguous units of the same
		 * type) after an undo savepoint. Returns false when the tap is none of these.
		 */
		public boolean modifyMapTap(final int row, final int column) {
			final WorldMap m = game.mWorldMap;
			if (!isModifyMode || !m.isTileInMap(row, column)) return false;
			if (MapEditTriggersFragment.isQueryXY) {
				MapEditTriggersFragment.isQueryXY = false;
				MapEditTriggersFragment.queryXYResultRow = row;
				MapEditTriggersFragment.queryXYResultCol = column;
				gameFormHud.showHideHudCurrrentAction(GameFormHud.EHudCurrrentAction.NONE);
				MapEditActivity.start(GameForm.this, true);
				return true;
			}
			if (waypointModeHandler.mode != WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT) return false;
			Unit at = m.getTileUnit(row, column);
			final Terrain t = game.modifiedMapIdent.terrain;
			if (modifyMapTool == EModifyMapTool.PICK) {
				if (at != null) {
					modifyUnitsModeSelectedUnitType = at.type;
					modifyUnitsModeSelectedPlayer = at.getPlayer();
					gameFormHud.setHudButtonMapEditUnit();
				} else {
					Integer id = t.get(row, column, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
					if (id == null) id = t.get(row, column, PreparedSprites.ETargetedLayers.TERRAIN);
					if (id == null) return true;
					modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(id);
					gameFormHud.setHudButtonMapEditTerrain();
				}
				modifyTerrainMode = at == null;
				gameFormHud.setModifyMapToolTo(EModifyMapTool.STAMP);
				return true;
			}
			undoSavepointSet(game);
			final Player player = modifyUnitsModeSelectedPlayer != null ? modifyUnitsModeSelectedPlayer : game.players[0];
			gameFormHud.runMeWithModifyMapTool(gameFormHud.new ModifyMapToolRunnable() {
				@Override
				public void run() {
					Unit u = m.getTileUnit(this.row, this.column);
					if (modifyTerrainMode) {
						TerrainTileDefinition d = modifyTerrainModeSelectedTerrainDefinition;
						if (modifyMapTool == EModifyMapTool.ERASE_DECOR) ui.terrainDecorTileEraseSafe(this.row, this.column);
						else ui.terrainTilePutSafe(t, d.id, d.layer, this.row, this.column, true, modifyMapAutotileing);
					} else if (modifyMapTool == EModifyMapTool.ERASE_UNIT) {
						if (u != null) m.deleteUnit(u, null, false);
					} else if (u == null || u.type != modifyUnitsModeSelectedUnitType || u.getPlayer() != player) {
						if (u != null) m.deleteUnit(u, null, false);
						ui.addUnit(modifyUnitsModeSelectedUnitType, player, this.row, this.column);
					}
				}
			}, row, column, !modifyTerrainMode);
			return true;
		}
	}

	public class GameUtils {
		/**
		 * Centres the camera on the player's town centre, or on any unit of the player.
		 */
		public void centerOnPlayerSomething(Player player) {
			Unit target = null;
			for (Unit u : game.mWorldMap.getAllPlayerUnits(player, 0)) {
				if (target == null || (u.isTC() && !target.isTC())) target = u;
			}
			if (target != null) gameFormHud.cameraCenterOnUnit(target);
		}
	}

	/**
	 * The growing mark of a long tap that sets a waypoint.
	 */
	public class WaypointEntry {
		Rectangle mark;

		public void showWaypointEntryPercent(int row, int column, float percent) {
			Engine.EngineLock lock = getEngineCustom().getEngineLock();
			lock.lock();
			if (mark == null) {
				mark = new Rectangle(0, 0, 0, 0, getVertexBufferObjectManager());
				mark.setColor(1f, 1f, 1f, 0.5f);
				ui.layerWayPoint.attachChild(mark);
			}
			float size = Defines.MAP_TILE_PIXELS * Math.min(1f, percent);
			mark.setSize(size, size);
			mark.setPosition(Ui.toSceneTileCenter(column) - size / 2, Ui.toSceneTileCenter(row) - size / 2);
			mark.setVisible(true);
			lock.unlock();
		}

		public void hideWaypointEntry() {
			if (mark != null) mark.setVisible(false);
		}
	}

	public class WaypointToConfirm {
		public void showWayPointToConfirm(int row, int column) {
			waypointEntry.hideWaypointEntry();
			ui.showWayPoint(game.mWorldMap.getTileLocation(row, column));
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
	Scene loadingScene;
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

	/**
	 * Runs one load step; an exception is kept for the load-error report and the next steps still run.
	 */
	private static void loadStep(String name, Runnable step) {
		try {
			step.run();
		} catch (Exception e) {
			Defines.loge("LOAD", name + ": " + e);
			throwResourceLoadException.append(name + ": " + Log.getStackTraceString(e));
		}
	}

	/**
	 * Strings, constants (categories and terrain types), textures and sprites, sound packs and the
	 * terrain tiles: what both later sequences need.
	 */
	public static void resourcesLoadSequence0(Activity activity, OnLoadProgressListener listener) {
		throwResourceLoadException.clear();
		AssetManager am = activity.getAssets();
		loadStep("strings", FileManager::loadManualStringsFile);
		loadStep("consts", LoadConsts::loadConstsFromJson);
		loadStep("graphics", () -> LoadGraphics.loadGraphics(am));
		loadStep("sprites", PreparedSprites::loadSystemValues);
		loadStep("sounds", () -> LoadSounds.loadSounds(am));
		loadStep("terrain", () -> LoadTerrain.loadTerrainTileDefinitions(am));
	}

	/**
	 * The unit-type registry, transform types, effects, unit definitions, builders, build lists and
	 * cosmetics, in that order (each needs the ones before). Runs beside resourcesLoadSequence1_2.
	 */
	public static void resourcesLoadSequence1_1(Activity activity, OnLoadProgressListener listener, long startTime) {
		AssetManager am = activity.getAssets();
		if (listener != null) listener.onLoadProgress(R.string.splash_game_loading_units);
		loadStep("registry", () -> FileHandling.loadFileIdentifications(am));
		loadStep("transforms", () -> LoadTransformTypes.loadTransformTypes(am));
		loadStep("effects", Game.consts::initSystemValues);
		loadStep("units", () -> {
			LoadUnitDefinitions.loadUnitDefinitions(am, listener);
			LoadUnitDefinitions.loadUnitDefinitionsFillArrays();
			LoadUnitDefinitions.loadUnitDefinitionFillReferences();
			CategoryHandler.fillAssignedUnits();
		});
		UnitSamples.clearMemory();
		loadStep("builders", LoadBuilders::loadBuildersFromJson);
		loadStep("buildlists", LoadBuildables::loadBuildList);
		loadStep("cosmetics", () -> LoadCosmeticsUnit.loadAllByDirectory(CosmUnitHandler.cosmetics4Units));
		Defines.logv("Load Time", "sequence1_1 done after ms:" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * The maps and the user's maps; needs nothing of resourcesLoadSequence1_1.
	 */
	public static void resourcesLoadSequence1_2(Activity activity, OnLoadProgressListener listener, long startTime) {
		loadStep("maps", () -> Game.callReinitializer(activity, Game.EReinitializeType.MAPS, true));
		Defines.logv("Load Time", "sequence1_2 done after ms:" + (System.currentTimeMillis() - startTime));
	}

	/**
	 * What joins the units with the effects and terrain: the terrain affects and the initial setups.
	 */
	public static void resourcesLoadSequence2(AssetManager assets) {
		loadStep("terrainaffects", () -> {
			if (Const.terrainAffects != null) Const.terrainAffects.fillReferences();
		});
		loadStep("initialsetups", () -> LoadInitialSetup.loadInitialSetups(assets));
	}

	/**
	 * The loaded data lives in static fields; they survive the activities but not a ruin or a
	 * partly failed load.
	 */
	public static boolean isResourceCacheOk() {
		return Ui.unitDefinitions != null && Ui.unitDefinitions.size() > 0 && !FileHandling.fileIdentificationsUnit.isEmpty()
				&& Const.effectDefs != null && Maps.terrainTileDefinitions.size() > 0 && !Maps.maps.isEmpty();
	}

	public static void resourceCacheDestroy(boolean alsoEngine) {
		UnitSamples.clearMemory();
		ParsedJsonHandler.clearCache();
		ruinResourceTerrains();
		if (alsoEngine) staticEngine = null;
	}

	/**
	 * Drops the terrain tiles, so the next start finds the cache broken and loads again.
	 */
	public static void ruinResourceTerrains() {
		Maps.terrainTileDefinitions.clear();
	}

	/**
	 * Screens behind the splash need the loaded resources; without them they close.
	 */
	public static void quitIfNoResources(Activity activity) {
		if (staticEngine == null) activity.finish();
	}

	/**
	 * Closes every screen of the app and ends its process.
	 */
	public static void terminateAppRun(Activity activity) {
		activity.finishAffinity();
		Tools.killApplication();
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
		handler = new Handler(Looper.getMainLooper());
		mFont = FontFactory.create(getFontManager(), getTextureManager(), 512, 512, Typeface.create(Typeface.DEFAULT, Typeface.BOLD), 18);
		mFont.load();
		Ui.imgSelection = PreparedTextures.getHolderByIDString("TEXTURE_SELECTION");
		Ui.imgWayPoint = texture("TEXTURE_WAYPOINT");
		Ui.imgArrow = texture("TEXTURE_SPRITE_ARROW");
		Ui.imgArrowSword = Ui.imgArrow;
		Ui.imgArrowBurn = texture("TEXTURE_SPRITE_FIREBURN");
		Ui.imgArrowHeal = texture("TEXTURE_SPRITE_HEAL");
		Ui.imgHUDNextHighlight = texture("TEXTURE_HUD_NEXT_HIGHLIGHT");
		Ui.imgHUDShopClone = texture("TEXTURE_HUD_SHOP_CLONE");
		Ui.imgHUDShopCure = texture("TEXTURE_HUD_SHOP_CURE");
		Ui.imgHUDShopStrengthen = texture("TEXTURE_HUD_SHOP_STRENGTHEN");
		Ui.imgHUDShopStuffy = texture("TEXTURE_HUD_SHOP_STUFFY");
		Ui.imgHUDShopIncinerate = texture("TEXTURE_HUD_SHOP_INCINERATE");
		Ui.imgHUDShopConvert = texture("TEXTURE_HUD_SHOP_CONVERT");
		Ui.hudTextCurrentActionBg = texture("TEXTURE_HUD_CURRENT_ACTION_BG");
		// until onCreateScene has built the game, the loading shows the chosen wallpaper (else the default)
		loadingScene = new Scene();
		loadingScene.attachChild(new Sprite(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, WallpaperHandler.getWallpaperToShow(getTextureManager()), getVertexBufferObjectManager()));
		mEngine.setScene(loadingScene);
	}

	TiledTextureRegion texture(String idString) {
		return PreparedTextures.get(this, getTextureManager(), PreparedTextures.translateTextureIDString(idString));
	}

	/**
	 * Builds the game (loaded from "ld_game" or created from createThisGame), its map, units and
	 * HUD, then starts the turn of the current player.
	 */
	@Override
	protected Scene onCreateScene() {
		scene = new Scene();
		hud = new HUD();
		hudContent = new Entity();
		hud.attachChild(hudContent);
		mCamera.setHUD(hud);
		gameManager = new GameManager();
		gameUtils = new GameUtils();
		waypointEntry = new WaypointEntry();
		waypointToConfirm = new WaypointToConfirm();
		ui = new Ui(this);
		adh = ui.adh;
		ai = new Ai();
		actionListManager = new ActionListManager();
		touchManager = new TouchManager(this);
		waypointModeHandler = new WaypointModeHandler(this);
		buildConfirmationHandler = new BuildConfirmationHandler(this);
		ui.progressBarManager = new ProgressBarManager(this);
		String gameID = getIntent().getStringExtra("ld_game");
		boolean isNew = gameID == null;
		if (isNew) {
			game = createGame(createThisGame);
		} else {
			game = LocalSaveManager.getLs(this).loadGameFromPhone(gameID, null);
			if (game == null) throw new RuntimeException("No saved game: " + gameID);
			initLoadedGame(game);
		}
		Unit[][] savedUnits = game.mWorldMap.getTileUnits();
		game.mWorldMap.setTileUnits(new Unit[game.mWorldMap.mapSizeRows][game.mWorldMap.mapSizeColumns]);
		ui.createWorldMap(getEngine(), scene);
		if (isNew) for (Player pl : game.players) pl.addDefaultTechs(createThisGame.mapTechs);
		gameManager.showMapDesign(isNew);
		for (Entity layer : new Entity[] { ui.layerTerrain, ui.layerTerrainDecor, ui.layerHighlightShootRange, ui.layerUnitSelection, ui.layerCarriers,
				ui.layerCarriersThatCanMove, ui.layerUnits, ui.layerOverlaps, ui.layerVisibility, ui.layerHighlight, ui.layerWayPoint }) {
			scene.attachChild(layer);
		}
		ui.initGlobalSprites(this);
		// the prepared sprites (projectiles, decors, spot animations) wait hidden on their layers
		Entity[] spriteLayers = { ui.layerTerrain, ui.layerTerrainDecor, ui.layerCarriers, ui.layerCarriersThatCanMove, ui.layerUnits, ui.layerOverlaps, ui.layerHighlight, ui.layerVisibility, ui.layerWayPoint };
		for (int i = 0; i < PreparedSprites.sprites.size(); i++) {
			PreparedSprites.PreparedSpriteHolder h = PreparedSprites.sprites.valueAt(i);
			if (h.textureID == 0) continue;
			if (h.sprite != null) h.sprite.detachSelf();
			h.sprite = new AnimatedSprite(0, 0, PreparedTextures.get(this, getTextureManager(), h.textureID), getVertexBufferObjectManager());
			h.sprite.setVisible(false);
			spriteLayers[h.onLayer.ordinal()].attachChild(h.sprite);
		}
		if (isNew) addStarterUnits();
		else addLoadedUnits(savedUnits);
		MapIdent mapIdent = game.getMapIdent();
		if (isNew && !isModifyMode && mapIdent != null && mapIdent.mapType == Maps.EMapTypes.FIX) {
			String error = new GenerateTCHandler(game, ui).generateTCs(game, game.onCreateNumberOfTCs, game.onCreateMapStartingUnits, GenerateTCHandler.ETCGenMode.CORNER_SURROUNDING);
			if (error != null) throw new RuntimeException(error);
		}
		layoutManager = new LayoutManager(this);
		layoutManager.loadDefinitions();
		gameFormHud = new GameFormHud(this);
		gameFormHud.initHudButtonsAndTexts();
		scene.setOnSceneTouchListener(touchManager);
		ui.refreshAllUnitsPositionAndVisibility();
		gameUtils.centerOnPlayerSomething(game.turnHandler.currentObservingPlayer);
		if (game.status == Game.EGameStatus.GAME_OVER) {
			setReadonlyModePermanent(false);
		} else if (isNew && !isModifyMode) {
			// each player sees what his starting units see
			for (Player pl : game.players) pl.refreshVisibility(true, false);
			// the creator of a network game pays the bet with its creation, as a joiner does on joining
			if (game.isNetworkGame && game.isBetGame() && adh.getAccountData().payBet(game.globalGameID, game.bet)) adh.saveAccountData();
			LocalSaveManager.saveGameSyncedWithOptions(this, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
			startTurn(true);
		} else if (!isModifyMode && game.isNetworkGame && !game.isLoggedPlayerTurn()) {
			LocalSaveManager.GameListData data = LocalSaveManager.getLs(this).getGameListData(game.globalGameID);
			setReadonlyModePermanent(data != null && data.isTimeoutedToBeSkippable());
		} else if (!isModifyMode) {
			startTurn(false);
		}
		return scene;
	}

	/**
	 * The first turn of a new game starts as a fresh turn; a loaded game goes on with the turn it
	 * was saved in. AI turns run off the UI thread, as after a next turn press.
	 */
	void startTurn(final boolean isNextTurn) {
		if (game.turnHandler.currentPlayer.isAiControlled() || game.turnHandler.currentPlayer.isNeutral()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					game.turnHandler.startCurrentPlayerTurn(isNextTurn, false);
				}
			}).start();
		} else if (!game.turnHandler.startCurrentPlayerTurn(isNextTurn, false)) {
			ui.showAiIsNotPlaying();
		}
	}

	Game createGame(MapCreateParam p) {
		Game g = new Game();
		g.globalGameID = createThisGameKeepThisGameID != null ? createThisGameKeepThisGameID : UUID.randomUUID().toString();
		createThisGameKeepThisGameID = null;
		g.gameName = p.gameName;
		g.password = p.password;
		g.bet = p.bet;
		g.difficulty = p.difficulty;
		if (p.maxPop > 0) g.maxPop = p.maxPop;
		g.maxTurnLimit = p.maxTurnLimit;
		g.maxWaitMinutesToTakeTurn = p.maxWaitMinutesToTakeTurn;
		g.reliabilityFilter = p.reliabilityFilter;
		g.isNetworkGame = p.isMuliplayerGame;
		g.specOptions = p.specOptions;
		if (isModifyMode && createThisGameModifyMapIdent == null) {
			// no design handed in: the editor starts one from the map, as the setup does on the first edit
			createThisGameModifyMapIdent = Maps.getMap(p.mapName);
			Game.callReinitializer(this, Game.EReinitializeType.MAPS, true);
		}
		g.modifiedMapIdent = createThisGameModifyMapIdent;
		g.onCreateMapStartingUnits = p.mapStartingUnits;
		g.onCreateMapTechs = p.mapTechs;
		g.onCreateMapUpgrades = p.mapUpgrades;
		g.onCreateNumberOfTCs = p.numberOfTCs;
		g.maxUsableUpgrades = p.mapUpgrades == null ? 0 : MAX_USABLE_UPGRADES[p.mapUpgrades.ordinal()];
		g.mWorldMap = new WorldMap(this, g, ui, ai, p.mapName, p.mapSizeRow, p.mapSizeColumn, p.mapVisibility == null ? WorldMap.EMapVisibility.REVEALED : p.mapVisibility);
		if (p.tileTerrain != null) g.mWorldMap.setTileTerrain(p.tileTerrain);
		if (g.getMapIdent() != null) g.setTriggers(g.getMapIdent().triggers);
		g.players = new Player[p.players.length + 1];
		for (int i = 0; i < p.players.length; i++) {
			MapCreateParamPlayer cp = p.players[i];
			String id = ZTSPacket.isStrEmpty(cp.playerGlobalID) ? "PLAYER" + (i + 1) : cp.playerGlobalID;
			Defines.EController controller = cp.controllerType == Defines.EController.MULTIPLAYER && !g.isNetworkGame ? Defines.EController.HUMAN : cp.controllerType;
			if (p.difficulty != null && Defines.isControllerAi(controller)) controller = p.difficulty;
			g.players[i] = new Player(id, g.mWorldMap, cp.name, cp.color, controller, cp.race, cp.team, cp.gcmRegID, i + 1);
			if (controller == Defines.EController.MULTIPLAYER && ZTSPacket.isStrEmpty(cp.playerGlobalID)) {
				g.players[i].setStatus(Player.STATUS_WAIT_TO_JOIN);
				g.status = Game.EGameStatus.WAIT_JOINER;
			}
		}
		g.playerNeutral = new Player(Player.PLAYER_NEUTRAL, g.mWorldMap, Lang.getString(R.string.game_player_neutral), Defines.EColors.GREY, Defines.EController.AI1, 0, 0, null, 0);
		g.players[p.players.length] = g.playerNeutral;
		game = g;
		for (Player pl : g.players) {
			pl.allyGlobalIDs = new ArrayList<>();
			for (Player other : g.players) {
				if (other == pl || (pl.getTeamNumber() != 0 && other.getTeamNumber() == pl.getTeamNumber() && !other.isNeutral())) pl.allyGlobalIDs.add(other.globalID);
			}
		}
		g.turnHandler = new TurnHandler(g, g.mWorldMap, this);
		g.mWorldMap.turnHandler = g.turnHandler;
		return g;
	}

	static final int[] MAX_USABLE_UPGRADES = { 0, 0, 3, 10, Integer.MAX_VALUE };

	/**
	 * Gives a loaded game its transient references again.
	 */
	void initLoadedGame(Game g) {
		WorldMap m = g.mWorldMap;
		m.initWorldMap(this, g, ui, ai, m.getTileTerrain(), m.getTileUnits());
		for (Player p : g.players) {
			p.map = m;
			if (p.isNeutral()) g.playerNeutral = p;
		}
		g.turnHandler.initTurnHandler(g, m, this);
		m.turnHandler = g.turnHandler;
	}

	/**
	 * The units of the TMX map: player n of the map is the game's n-th player, 0 is neutral. Town
	 * centres of map players missing from the game stay neutral, their other units are left out.
	 */
	void addStarterUnits() {
		WorldMap m = game.mWorldMap;
		if (m.tileStarterUnits == null) return;
		int players = game.players.length - 1;
		for (int r = 0; r < m.tileStarterUnits.length; r++) {
			for (int c = 0; c < m.tileStarterUnits[r].length; c++) {
				WorldMap.TileStarterUnit su = m.tileStarterUnits[r][c];
				if (su == null) continue;
				Player owner = su.starterUnitPlayer >= 1 && su.starterUnitPlayer <= players ? game.players[su.starterUnitPlayer - 1] : game.playerNeutral;
				if (owner.isNeutral() && su.starterUnitPlayer != 0 && !UnitSamples.getSample(su.starterUnitType).isTC()) continue;
				ui.addUnit(su.starterUnitType, owner, r, c);
			}
		}
	}

	/**
	 * Puts the saved units back on the map (a unit covering several tiles once, at its own tile)
	 * with their owners and carried units, and makes their sprites.
	 */
	void addLoadedUnits(Unit[][] saved) {
		for (Unit[] row : saved) {
			for (Unit u : row) if (u != null) setLoadedPlayers(u);
		}
		for (int r = 0; r < saved.length; r++) {
			for (int c = 0; c < saved[r].length; c++) {
				Unit u = saved[r][c];
				if (u != null && u.getSafeRow() == r && u.getSafeCol() == c) addLoadedUnit(u, null);
			}
		}
	}

	/**
	 * The data of the unit type is not saved: it comes from the type's sample again.
	 */
	void addLoadedUnit(Unit u, Unit carrier) {
		u.initUnit(game.mWorldMap);
		Unit sample = UnitSamples.getSample(u.type);
		u.unitTypeName = sample.unitTypeName;
		u.descriptiveTextResID = sample.descriptiveTextResID;
		u.revokerTechs = sample.revokerTechs;
		u.equivalents = sample.equivalents;
		u.canCarryThese = sample.canCarryThese;
		u.canNotCarryThese = sample.canNotCarryThese;
		u.detectedStealthUnits = sample.detectedStealthUnits;
		u.haveBonusAgainstMapped = sample.haveBonusAgainstMapped;
		u.validTargets = sample.validTargets;
		u.invalidTargets = sample.invalidTargets;
		u.terrainAff = sample.terrainAff;
		u.transformOnDie = sample.transformOnDie;
		u.transformOnRevive = sample.transformOnRevive;
		u.transformTo1 = sample.transformTo1;
		u.transformTo2 = sample.transformTo2;
		if (u.currentlyBuilding != null) u.currentlyBuilding.unitBuilder = u;
		if (u.currentlyBuildingNextProduct != null) u.currentlyBuildingNextProduct.unitBuilder = u;
		if (carrier == null) game.mWorldMap.putUnitToLoc(u, u.getSafeRow(), u.getSafeCol());
		ui.addUnit(u.type, null, u.getSafeRow(), u.getSafeCol(), -1, u, carrier, false, true);
		ArrayList<Unit> carried = u.getCarriedUnits();
		u.setCarriedUnits(carried);
		for (Unit cu : carried) addLoadedUnit(cu, u);
	}

	/**
	 * A loaded unit and the units it carries get their owners before any of them is shown.
	 */
	void setLoadedPlayers(Unit u) {
		for (Player p : game.players) {
			if (p.playerIndex == u.playerIndex) u.setPlayer(p);
		}
		for (Unit cu : u.getCarriedUnits()) setLoadedPlayers(cu);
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
		// after a skip or kick the logged player's own turn is played on this screen
		if (!isReadonly && readonlyMode == EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK && game.turnHandler.isLoggedPlayerPlaying())
			readonlyMode = EReadonlyModes.NONE;
	}

	/**
	 * Offensive shop items may not decide games between people: only against the computer.
	 */
	public boolean canUseOffensiveShopEffects() {
		if (game.isNetworkGame || game.isHotseatGame()) return false;
		for (Player p : game.turnHandler.currentPlayer.getEnemies()) {
			if (p.controller == Defines.EController.HUMAN || p.controller == Defines.EController.MULTIPLAYER) return false;
		}
		return true;
	}

	public void consumeShopItemInGame(int itemID, Player player) {
		EventHandler.eventUpgradeEffectUsed(adh, true);
		adh.consumeShopItem(itemID);
		player.useUpgradeConsumable();
	}

	/**
	 * Back cancels a floating placement (a building, summon or effect being placed); otherwise it
	 * does what Back does.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && buildConfirmationHandler != null && buildConfirmationHandler.isBuildConfirmationMode) {
			buildConfirmationHandler.cancelFloatingByUser();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
