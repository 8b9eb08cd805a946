/*
 * Keeps the battlefield grid of a turn-based strategy game: a terrain grid of Tile objects and a
 * unit grid of Unit references, both indexed [row][col], plus derived grids that label connected
 * water and land regions by breadth-first flood fill. Unit queries either copy a player's cached
 * list or scan the grid and descend into carried units. Moving, placing, deleting and transforming
 * units are implemented here, each keeping the unit grid, carrier links, auras, visibility, UI and
 * game events in step. A multi-tile unit is expanded when every footprint cell references it and
 * singular when only its base cell does; moves, deletions and resizing collapse footprints and
 * later expand them again. TileLocation objects for in-map cells are shared per cell, so identity
 * comparisons work until resizeMap drops that cache, and highlight grids are built in the path
 * finder's tilePath and can be cached per unit under a global id.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.path.PathFindingManager;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainAffectHandlerMethods;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.unit.AuraHandler;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Random;

import org.andengine.util.adt.array.ArrayUtils;

/**
 * Fields marked transient are runtime references or working grids; serializers that honour the
 * transient modifier see only the map name, visibility, size and the terrain and unit grids.
 */
public class WorldMap {
	final static transient boolean ENABLE_HIGHLIGHT_CACHE = true;
	/**
	 * Starts false, so highlightForUnit recomputes on every call until
	 * setEnableHighlightCache(true) is called; being static, it is shared by every WorldMap.
	 */
	private static transient boolean enableHighlightCache;
	/**
	 * getMapVisiblity reports REVEALED once the game is over; generateIntroImage turns TERRAIN
	 * into visibility value -1 (terrain drawn, units hidden) and FOG into 0 (cell drawn black).
	 */
	public enum EMapVisibility {
		FOG, TERRAIN, REVEALED,
	}

	public enum EMapUpgrades {
		NO, ONLY_UNITS, FEW, MANY, UNLIMITED
	}

	public enum EMapTechs {
		ALL, NO
	}

	public enum EMapTCs {
		FEW, NORMAL, MANY
	}

	public enum EMapStartingUnits {
		MINIMAL, FEW, MANY
	}

	enum EBuildTarget {
		LAND, SPACE, WATER
	}

	public transient Game game;

	public String mapName;
	/**
	 * Default only; the constructor overwrites it with its argument.
	 */
	public EMapVisibility mapVisiblity = EMapVisibility.REVEALED;
	public int mapSizeRows;
	public int mapSizeColumns;
	/**
	 * Cache of shared TileLocation objects keyed by Terrain.getMixedFromRowCol(row, col,
	 * mapSizeColumns). The key depends on the column count, so resizeMap sets this to null and
	 * getTileLocation recreates it on demand.
	 */
	transient SparseArrayToGson<TileLocation> tileLocations = new SparseArrayToGson<TileLocation>();

	public transient Context context;
	public transient IMapUiConnector mapUiConnector;
	public transient Ai ai;
	public transient AuraHandler auras;
	public transient TurnHandler turnHandler;
	public transient PathFindingManager pathFindingManager;
	/**
	 * Land region ids from generateTileLands: 0 for cells that are not land-like, a positive id
	 * per connected land body starting at 1, and the negated id on shore cells that have a
	 * non-land-like orthogonal neighbour; isTileLandShore reads only the sign.
	 */
	public transient int[][] tileLands;
	/**
	 * Water region ids from generateTileWaters, encoded like tileLands: 0 off water, a positive id
	 * per connected water body, negative on cells bordering non-water;
	 * generateFactoryWaterAffinity compares Math.abs of these values.
	 */
	private transient int[][] tileWaters;
	transient TileStarterUnit[][] tileStarterUnits;

	/**
	 * Terrain per cell; a null entry makes isTileInMap treat the cell as outside the map, which is
	 * how resizeMap leaves cells it adds beyond the old bounds.
	 */
	private Tile[][] tileTerrain;
	/**
	 * Unit per cell. An expanded multi-tile unit is referenced from every footprint cell, so scans
	 * over this grid meet it several times and deduplicate with contains checks.
	 */
	private Unit[][] tileUnits;

	transient ArrayList<Maps.StarterPlayer> starterPlayers;
	/**
	 * Per-cell TILE_HIGHLIGHT_ values; highlightRemove resets it, and resizeMap copies it only
	 * when it is non-null.
	 */
	transient int[][] tileHighlights;

	public static final int TILE_HIGHLIGHT_NONE = 0;
	public static final int TILE_HIGHLIGHT_MOVE = 1;
	public static final int TILE_HIGHLIGHT_ATTACK = 2;

	/**
	 * Marker values for highlight grids: getTileCanBeBuiltOrConverted returns HL_CAN_BUILD for
	 * cells a builder can build on and HL_CAN_CASTSPELL for convertible cells; the targetable pass
	 * also writes HL_CAN_CASTSPELL where an effect can reach.
	 */
	public static final int HL_CAN_BUILD = -100;
	public static final int HL_CAN_CASTSPELL = -101;
	public static final int HL_STEP_NOT_TESTED = 0;
	/**
	 * The targetable pass writes HL_STEP_CAN_AND_WAS_STEP on healable and
	 * HL_STEP_CAN_AND_WAS_STEP_REUSABLE on mendable cells; isTargetReached accepts these two and
	 * any value above HL_STEP_NOT_TESTED.
	 */
	public static final int HL_STEP_CAN_AND_WAS_STEP = -2;
	public static final int HL_STEP_CAN_AND_WAS_STEP_REUSABLE = -3;

	/**
	 * List filters understood by getAllPlayerUnitsSubNeedUnit; any other value makes that filter
	 * reject every unit, so the grid scan returns an empty list.
	 */
	public static final int LIST_ALL = 0;
	public static final int LIST_UNITS = 1;
	public static final int LIST_TC = 2;
	public static final int LIST_FACTORY = 3;
	public static final int LIST_POP_UNITS = 4;

	/**
	 * Tile categories used by the Tile predicates; a Tile may also carry a terrainTypeID that
	 * overrides the water test and the intro-map colour.
	 */
	public enum ETileType {
		WATER, DWATER, WOOD, HILL, CLEARGROUND, DESERT, 
		SNOW,
		ROAD, BRIDGE, SPACE, ASTEROID, PLANET, 
		ROCK, OBSTACLE 
	}

	/**
	 * Starter unit placement for one cell; generateIntroImage ignores negative players, draws
	 * player 0 in neutral grey and player n of 1 or more with entry n-1 of
	 * Defines.getPlayerColors(false).
	 */
	public static class TileStarterUnit {
		int starterUnitType;
		int starterUnitPlayer;

		public TileStarterUnit(int starterUnitType, int starterUnitPlayer) {
			super();
			this.starterUnitType = starterUnitType;
			this.starterUnitPlayer = starterUnitPlayer;
		}

	}

	public static class Tile {
		ETileType type;
		int starterUnitType;
		int starterUnitPlayer;

		/**
		 * Values above 0 select an entry in Const.terrainTypes; 0 or less means the Tile relies on
		 * its ETileType alone.
		 */
		public int terrainTypeID;

		public boolean isWood() {
			return this.type == ETileType.WOOD;
		}

		/**
		 * OBSTACLE and ROCK count as hills, so they take the hill colour in the intro image and
		 * count as land.
		 */
		public boolean isHill() {
			return this.type == ETileType.HILL
					|| this.type == ETileType.OBSTACLE
					|| this.type == ETileType.ROCK;
		}

		/**
		 * PLANET counts as clear ground here although isLand does not include it.
		 */
		public boolean isClearGround() {
			return this.isPlanet()
					|| this.type == ETileType.CLEARGROUND
					|| this.type == ETileType.SNOW
					|| this.type == ETileType.ROAD
					|| this.type == ETileType.BRIDGE
					|| this.type == ETileType.DESERT;
		}

		/**
		 * Land covers the clear-ground types other than PLANET, the hill group and WOOD; BRIDGE is
		 * both land and water, so a bridge cell can join a land region and a water region in the
		 * flood fills.
		 */
		public boolean isLand() {
			return this.type == ETileType.CLEARGROUND
					|| this.type == ETileType.CLEARGROUND
					|| this.type == ETileType.BRIDGE
					|| this.type == ETileType.SNOW
					|| this.type == ETileType.ROAD
					|| this.type == ETileType.DESERT
					|| this.isHill()
					|| this.type == ETileType.WOOD;
		}

		/**
		 * With a terrain type set, that type's isWater flag decides, and BRIDGE still counts as
		 * water when the flag is false; without one only WATER, DWATER and BRIDGE count.
		 */
		public boolean isWater() {
			if (this.hasTerrainTypeID()) {
				boolean is = this.isTerrainWater();
				return is ? is
						: this.type == ETileType.BRIDGE;
			}
			return this.type == ETileType.WATER
					|| this.type == ETileType.DWATER
					|| this.type == ETileType.BRIDGE;

		}

		public boolean isSpace() {
			return this.type == ETileType.SPACE;
		}

		public boolean isSpaceAsteroid() {
			return this.type == ETileType.ASTEROID;
		}

		public boolean isPlanet() {
			return this.type == ETileType.PLANET;
		}

		public boolean isSpaceTerrain() {
			return this.isPlanet() || this.isSpaceAsteroid()
					|| this.isSpace();
		}

		/**
		 * True for any cell that isLand or isWater reports.
		 */
		public boolean isSubSpaceTerrain() {
			return this.isLand() || this.isWater();
		}

		public Tile(ETileType initial, int terrainTypeID) {
			super();
			this.type = initial;
			this.terrainTypeID = terrainTypeID;
		}

		public boolean hasTerrainTypeID() {
			return this.terrainTypeID > 0;
		}

		/**
		 * Looks up this tile's terrain type in Const.terrainTypes and returns its isWater flag;
		 * isWater calls it only after hasTerrainTypeID succeeded.
		 */
		public boolean isTerrainWater() {
			Const.TerrainType tt = Const.terrainTypes.get(this.terrainTypeID);
			return tt.isWater;
		}

		/**
		 * Returns the terrain type's intro-map colour, or 0 when no type is registered for
		 * terrainTypeID.
		 */
		public int getIntroMapColor() {
			Const.TerrainType tt = Const.terrainTypes.get(this.terrainTypeID);
			return tt != null ? tt.introMapColor : 0;
		}
	}

	public static ArrayList<GenResultTcLoc> generateTCs(
			ITileTerrain[][] tileTerrain, ITileUnits[][] tileUnits, int row,
			int col) {
		return null;
	}

	public class GenResultTcLoc {
		int row;
		int col;
		Integer playerNr;
	}


	/**
	 * When game is set and its status is GAME_OVER the whole map is reported as REVEALED;
	 * otherwise, including while game is still null, the stored setting applies.
	 */
	public EMapVisibility getMapVisiblity() {
		if (game != null && game.status == Game.EGameStatus.GAME_OVER) {
			return EMapVisibility.REVEALED;
		} else
			return this.mapVisiblity;
	}

	public boolean isRevealedMap() {
		return this.getMapVisiblity() == EMapVisibility.REVEALED;
	}

	/**
	 * Returns one shared TileLocation per in-map key, so tiles can be compared by identity.
	 * TileLocation does not override equals, so contains checks on these lists depend on this.
	 * Off-map coordinates get a fresh, uncached object on each call.
	 */
	public TileLocation getTileLocation(int row, int col) {
		TileLocation ret;
		if (this.isTileInMapNoTileCheck(row, col)) {
			// The key is built with the current column count, which is why the cache must be
			// dropped whenever the map width changes.
			int key = Terrain.getMixedFromRowCol(row, col,
					this.mapSizeColumns);
			if (this.tileLocations == null) {
				this.tileLocations = new SparseArrayToGson<TileLocation>();
			}
			ret = this.tileLocations.get(key);
			if (ret == null) {
				ret = new TileLocation(row, col);
				this.tileLocations.put(key, ret);
			}

		} else {
			ret = new TileLocation(row, col);
		}
		return ret;
	}

	/**
	 * Row and column are public and mutable; because getTileLocation hands out one shared instance
	 * per in-map cell, changing them through one reference moves the location for every holder.
	 */
	public static class TileLocation {
		public int row;
		public int column;

		@Override
		public String toString() {
			return "tl:" + this.row + "/" + this.column;
		}

		public String logMe() {
			return "tl:" + this.row + "/" + this.column;
		}

		public TileLocation(int row, int column) {
			super();
			this.row = row;
			this.column = column;
		}

		/**
		 * Manhattan distance, e.g. from 1/2 to 4/0 it is 3 + 2 = 5.
		 */
		public int getDistance(TileLocation other) {
			return WorldMap.getTileDistance(this.row, this.column, other.row,
					other.column);
		}
	}

	/**
	 * Queue entry of the flood fill: tile is the cell to visit and ancTile the labelled cell it
	 * was reached from, or null for the start cell.
	 */
	class MasterDetailTiles {
		TileLocation ancTile;
		TileLocation tile;

		public MasterDetailTiles(TileLocation ancTile,
				TileLocation tile) {
			super();
			this.ancTile = ancTile;
			this.tile = tile;
		}
	}

	/**
	 * mapSizeRows and mapSizeColumns are set before initWorldMap runs, because it sizes the empty
	 * grids from them; null grids are passed so fresh ones are allocated.
	 */
	public WorldMap(Context context, Game game, IMapUiConnector mapUiConnector,
 Ai ai,
			String mapName,
			int mapSizeRows, int mapSizeColumns, EMapVisibility mapVisiblity) {
		super();
		this.mapVisiblity = mapVisiblity;

		this.context = context;
		this.mapName = mapName;
		this.mapSizeRows = mapSizeRows;
		this.mapSizeColumns = mapSizeColumns;
		this.game = game;
		this.initWorldMap(context, game, mapUiConnector, ai, null, null);
	}

	/**
	 * Grids passed in are used as given; a null grid is replaced by an empty one sized by
	 * mapSizeRows and mapSizeColumns, which must already be set. AuraHandler and
	 * PathFindingManager are created last, receive this map, and replace any earlier instances.
	 */
	public void initWorldMap(Context context, Game game,
			IMapUiConnector mapUiConnector,
			Ai ai,
			Tile[][] tileTerrain,
			Unit[][] tileUnits) {
		this.initWorldMapReferences(context, game, mapUiConnector, ai);

		this.setTileTerrain(tileTerrain);
		if (this.getTileTerrain() == null) {
			this.setTileTerrain(new Tile[this.mapSizeRows][this.mapSizeColumns]);
		}

		this.setTileUnits(tileUnits);
		if (this.getTileUnits() == null) {
			this.setTileUnits(new Unit[this.mapSizeRows][this.mapSizeColumns]);
		}
		this.auras = new AuraHandler(this);
		this.pathFindingManager = new PathFindingManager(this);
	}

	/**
	 * Rebinds only the runtime references; grids, auras and the path finder are left as they are.
	 */
	public void initWorldMapReferences(Context context, Game game,
			IMapUiConnector mapUiConnector,
			Ai ai) {
		this.context = context;
		this.mapUiConnector = mapUiConnector;
		this.ai = ai;
		this.game = game;
	}

	/**
	 * A unit for which isTC and isFactoryByTheShore both hold makes its cell water-like even on
	 * land terrain, linking it into a water region. Both grids are indexed directly, so the cell
	 * must be inside the map and, without such a unit, must have terrain.
	 */
	public boolean isWaterLike(int row, int col) {
		Unit u = this.getTileUnits()[row][col];
		Tile t = this.getTileTerrain()[row][col];
		return (u != null && u.isTC() && u.isFactoryByTheShore(this)) ? true
				: t
						.isWater();
	}

	/**
	 * Mirrors isWaterLike: the same shore unit also counts as land, so its cell belongs to both a
	 * water region and a land region.
	 */
	public boolean isLandLike(int row, int col) {
		Unit u = this.getTileUnits()[row][col];
		Tile t = this.getTileTerrain()[row][col];
		return (u != null && u.isTC() && u.isFactoryByTheShore(this)) ? true
				: t
						.isLand();
	}

	/**
	 * Allocates a fresh grid and scans it in row-major order; every water-like cell still at 0
	 * starts a flood fill with the next id, so ids run 1, 2, 3 in the order each water body is
	 * first met. Labelled cells, negative shore marks included, are not 0 and never start a new
	 * fill.
	 */
	public void generateTileWaters() {
		this.setTileWaters(new int[this.mapSizeRows][this.mapSizeColumns]);
		int waterID = 1;
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				if (this.getTileWaters()[i][j] == 0 && this.isWaterLike(i, j)) {
					this.generateTileWatersFloodfill(waterID, i, j, true);
					waterID++;

				}
			}
		}

	}

	/**
	 * Integer arithmetic truncates before the float conversion: 3 water cells of 7 give 300 / 7 =
	 * 42, returned as 42.0. The grid must be non-empty and free of null tiles, and every row is
	 * assumed as long as the first.
	 */
	public static float calcWaterPercent(Tile[][] tiles) {
		int water = 0;

		for (int i = 0; i < tiles.length; i++) {
			for (int j = 0; j < tiles[i].length; j++) {
				if (tiles[i][j].isWater()) {
					water++;
				}
			}
		}

		return (100 * water) / (tiles.length * tiles[0].length);

	}

	/**
	 * Chooses the visibility grid: the logged-in player's own grid; otherwise none on a revealed
	 * map, which draws every cell as fully visible, or a uniform grid of -1 for TERRAIN and 0 for
	 * FOG. Falls back to the UI connector's game when game is null.
	 */
	public Drawable generateIntroImage(Game game) {
		if (game == null) {
			game = this.mapUiConnector.getGame();
		}
		Player player = game.getLoggedPlayer();
		int[][] tileVisible;
		if (player != null) {
			// A player without a map is bound to the game's map before its visibility grid is
			// read.
			if (player.map == null) {
				player.map = game.mWorldMap;
			}
			tileVisible = player.getTileVisible();
		} else {
			if (game.mWorldMap.isRevealedMap()) {
				tileVisible = null;
			} else {

				// Any visibility other than TERRAIN yields 0 here, so FOG hides every cell.
				int vvalue = game.mWorldMap
						.getMapVisiblity() == EMapVisibility.TERRAIN ? -1
						: game.mWorldMap.getMapVisiblity() == EMapVisibility.FOG ? 0
								: 0;
				tileVisible = new int[game.mWorldMap.mapSizeRows][game.mWorldMap.mapSizeColumns];
				for (int i = 0; i < tileVisible.length; i++) {
					Arrays.fill(tileVisible[i], vvalue);
				}

			}

		}

		// Draws this map's grids even when another game was passed in; starter units are not drawn
		// on this path.
		return WorldMap.generateIntroImage(this.getTileTerrain(),
				this.getTileUnits(),
				null, tileVisible, this.mapSizeRows, this.mapSizeColumns);
	}

	/**
	 * Renders one pixel per cell into a cols-by-rows bitmap, x being the column and y the row. A
	 * null terrain cell is red and a hidden cell black. Otherwise the colour is layered, each step
	 * overriding the last: the ETileType group colour, the terrain type's intro colour, then on
	 * fully visible cells the owner colour of a non-stealth unit and finally the starter unit's
	 * colour.
	 */
	public static Drawable generateIntroImage(Tile[][] tileTerrain,
			Unit[][] tileUnits, TileStarterUnit[][] tileStarterUnits,
			int[][] tileVisible, int rows, int cols) {
		Bitmap bitmap = Bitmap.createBitmap(cols, rows,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();

		for (int i = 0; i < tileTerrain.length; i++) {
			for (int j = 0; j < tileTerrain[i].length; j++) {
				int color = Color.BLACK;

				// 0: hidden, 1: fully visible, other values: terrain only
				int visible;
				Tile t = tileTerrain[i][j];
				if (t != null) {
					Unit u = (tileUnits != null) ? tileUnits[i][j] : null;
					// Stealth units are dropped so the image shows the terrain beneath them.
					if (u != null && u.isStealthUnit()) {
						u = null;
					}
					TileStarterUnit su = (tileStarterUnits != null) ? tileStarterUnits[i][j]
							: null;
					visible = (tileVisible != null) ? tileVisible[i][j]
							: 1;
					if (visible != 0) {
						if (t.isClearGround()) {
							// Clear-ground colours by type; PLANET falls through to the default
							// green.
							color = (t.type == ETileType.DESERT) ? Color
									.rgb(193, 173, 59) : (t.type == ETileType.SNOW) ? Color
									.rgb(240, 240, 240) : (t.type == ETileType.ROAD) ? Color
									.rgb(174, 155, 117)  
										: (t.type == ETileType.BRIDGE) ? Color
												.rgb(174, 155, 117) 
										: Color
											.rgb(115, 143, 44);
						} else if (t.isWater()) {
							color = Color.rgb(92, 142, 177);
						} else if (t.isHill()) {
							color = Color.rgb(128, 128, 128);
						} else if (t.isWood()) {
							color = Color.rgb(57, 106, 24);
						}
						// A registered terrain type's intro colour replaces the type-based colour.
						if (t.hasTerrainTypeID()) {
							Const.TerrainType tt = Const.terrainTypes
									.get(t.terrainTypeID);
							if (tt != null) {
								color = tt.introMapColor;
							}
						}

						// Unit and starter colours are applied only at visibility 1; any other
						// non-zero value shows terrain alone.
						if (visible == 1) {
							if (u != null && u.getPlayer() != null
									&& u.getPlayer().getColor() != null) {
								color = u.getPlayer().isNeutral() ? Defines
										.getIntNeutralGreyColor()
										: Defines.getIntColor(u.getPlayer()
												.getColor());
							}

							// Player 0 is drawn neutral grey and player n uses colour index n-1,
							// so starter player 2 takes the second entry of
							// getPlayerColors(false).
							if (su != null && su.starterUnitPlayer >= 0) {
								color = su.starterUnitPlayer == 0 ? Defines
										.getIntNeutralGreyColor()
										: Defines
												.getIntColor(Defines
														.getPlayerColors(false)[su.starterUnitPlayer - 1]);
							}
						}
					}
				} else {
					color = Color.RED;
				}
				paint.setColor(color);
				canvas.drawPoint(j, i, paint);
			}
		}

		return new BitmapDrawable(bitmap);
	}

	/**
	 * Labels land regions into tileLands the same way generateTileWaters labels water, using
	 * isLandLike and the shared flood fill in land mode.
	 */
	public void generateTileLands() {

		this.tileLands = new int[this.mapSizeRows][this.mapSizeColumns];
		int globID = 1;
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				if (this.tileLands[i][j] == 0 && this.isLandLike(i, j)) {
					this.generateTileWatersFloodfill(globID, i, j, false);
					globID++;

				}
			}
		}
	}

	/**
	 * Breadth-first fill from i0/j0 over orthogonal neighbours, into tileWaters when
	 * workWithWaters is true and into tileLands otherwise; the target grid must already be
	 * allocated. A dequeued cell of the region kind still at 0 takes waterID and enqueues its four
	 * neighbours with itself as origin; a dequeued cell outside the region turns its origin into a
	 * shore cell. Off-map and null-terrain cells are dropped, and the result is always true.
	 */
	public boolean generateTileWatersFloodfill(int waterID, int i0, int j0,
			boolean workWithWaters) {
		Queue<MasterDetailTiles> q = new LinkedList<WorldMap.MasterDetailTiles>();
		q.add(new MasterDetailTiles(null, this.getTileLocation(i0, j0)));
		while (!q.isEmpty()) {
			MasterDetailTiles m = q.remove();
			TileLocation t = m.tile;
			if (!this.isTileInMap(t.row, t.column)) {
				continue;
			}
			// isLand means belongs to the region being filled: water-likeness in water mode,
			// replaced by land-likeness below in land mode.
			boolean isLand = this.isWaterLike(t.row, t.column);

			if (!workWithWaters) {
				isLand = this.isLandLike(t.row, t.column);
			}
			int[][] tempWaters = this.getTileWaters();
			if (!workWithWaters) {
				tempWaters = this.tileLands;
			}
			// A cell already holding any value, negative shore marks included, is neither
			// relabelled nor expanded again, which ends the fill and discards duplicate queue
			// entries.
			if (isLand && tempWaters[t.row][t.column] == 0) {
				tempWaters[t.row][t.column] = waterID;
			} else {
				// Storing -|id| keeps the shore mark stable when several outside neighbours hit
				// the same origin: id 3 becomes -3 and stays -3. The start cell has no origin, so
				// a start cell outside the region is simply skipped.
				if (!isLand && m.ancTile != null) {
					// the tile we came from borders another area: mark it as shore
					tempWaters[m.ancTile.row][m.ancTile.column] = Math
							.abs(tempWaters[m.ancTile.row][m.ancTile.column])
							* -1;
					continue;
				} else {
					continue;
				}
			}

			// Neighbours are queued without bounds checks; the in-map test at dequeue drops those
			// outside.
			q.add(new MasterDetailTiles(t, this.getTileLocation(t.row, t.column - 1)));
			q.add(new MasterDetailTiles(t, this.getTileLocation(t.row, t.column + 1)));
			q.add(new MasterDetailTiles(t, this.getTileLocation(t.row - 1, t.column)));
			q.add(new MasterDetailTiles(t, this.getTileLocation(t.row + 1, t.column)));
		}

		return true;
	}

	/**
	 * For each cell whose tileWaters value is non-zero and whose unit is both a factory and isTC,
	 * rebuilds infoCommonLakeTCs and sets infoFactoryAffinityToWaterUnits to the percentage of all
	 * isTC units, of any player, on the same water body or within Defines.MAP_TC_LAKE_VINCINITY of
	 * it. tileWaters must be generated first. An expanded multi-tile unit is processed once per
	 * qualifying cell, each time with a fresh set.
	 */
	public void generateFactoryWaterAffinity() {
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				if (this.getTileWaters()[i][j] != 0 && u != null
						&& u.isFactory() && u.isTC()) {
					u.infoCommonLakeTCs = Collections
							.synchronizedSet(new HashSet<Unit>());
					// Shore cells store negative ids, so the absolute value identifies the water
					// body.
					int lake_number = Math.abs(this.getTileWaters()[i][j]);
					int factoryAffinity = 0;
					int allfactories = 0;
					// This list comes from the grid scan, so carried units are included.
					ArrayList<Unit> pus = this.getAllPlayerUnits(null,
							LIST_TC);
					for (Unit pu : pus) {
						if (Math.abs(this.getTileWaters()[pu.getSafeRow()][pu
								.getSafeCol()]) == lake_number) {

							u.infoCommonLakeTCs.add(pu);
							factoryAffinity++;
						} else {
							// Vicinity box of radius MAP_TC_LAKE_VINCINITY around the unit's base
							// cell; for a multi-tile unit it grows by its size upward in rows and
							// rightward in columns, as in getTilesInRange.
							int min_vicinit_row = pu.getSafeRow()
									- Defines.MAP_TC_LAKE_VINCINITY;
							int max_vicinit_row = pu.getSafeRow()
									+ Defines.MAP_TC_LAKE_VINCINITY;
							int min_vicinit_col = pu.getSafeCol()
									- Defines.MAP_TC_LAKE_VINCINITY;
							int max_vicinit_col = pu.getSafeCol()
									+ Defines.MAP_TC_LAKE_VINCINITY;

							if (!pu.isSingleTiled()) {
								min_vicinit_row -= pu.unitSizeRow - 1;
								max_vicinit_col += pu.unitSizeCol - 1;
							}

							// The labelled break stops at the first qualifying cell, so each unit
							// adds at most one to factoryAffinity.
							forLoop: for (int i2 = min_vicinit_row; i2 <= max_vicinit_row; i2++) {
								for (int j2 = min_vicinit_col; j2 <= max_vicinit_col; j2++) {
									// A cell counts when it lies on the same water body and its
									// distance to the unit's nearest footprint cell is within the
									// radius, which trims the square box to a diamond.
									if (this.isTileInMap(i2, j2)
											&& Math.abs(this.getTileWaters()[i2][j2]) == lake_number
											&& WorldMap.getTileDistance(pu, i2,
													j2) <= Defines.MAP_TC_LAKE_VINCINITY) {
										u.infoCommonLakeTCs.add(pu);
										factoryAffinity++;

										break forLoop;
									}
								}
							}
						}
						// Every isTC unit counts towards the denominator, matched or not.
						allfactories++;
					}
					// The division is integer division before Math.round, so 2 matches out of 3
					// give 200 / 3 = 66, not 67.
					u.infoFactoryAffinityToWaterUnits = Math
							.round((factoryAffinity * 100) / allfactories);

				}

			}
		}
	}

	/**
	 * Installs the grid, then gives every unit whose id is 0 a new id from game.idNextval; the
	 * list comes from the grid scan, so carried units are covered too.
	 */
	public void setTileUnitsSafely(Unit[][] tileUnits) {
		this.setTileUnits(tileUnits);

		ArrayList<Unit> tunits = this.getAllPlayerUnits(null, 0);
		for (Unit unit : tunits) {
			if (unit.getId() == 0) {
				unit.setId(this.game.idNextval());
			}
		}

	}

	/**
	 * Collapses an uncarried multi-tile unit to its base cell by setting every other footprint
	 * cell to null, without checking which unit those cells hold. Footprint cells with a -1
	 * coordinate are skipped; carried and single-tile units are left alone.
	 */
	public void generateMegaUnitToSingular(Unit u) {
		if (!u.isSingleTiled()) {
			if (!u.isCarriedCurrently()) {
				for (TileLocation tl : u.getUnitTiles()) {
					if (tl.row == u.getSafeRow() && tl.column == u.getSafeCol()) {
						continue;
					}
					if (tl.row == -1 || tl.column == -1) {
						continue;
					}
					this.getTileUnits()[tl.row][tl.column] = null;
				}
			}

		}
	}

	/**
	 * Writes the unit into every footprint cell except its base, which callers set themselves.
	 * beforeStepOnTile runs first with no stepper, so a steppable or stealth unit in a covered
	 * cell is killed and deleted without dealing damage and without an owner check.
	 */
	public void generateMegaUnitToExpanded(Unit u) {
		if (!u.isSingleTiled() && !u.isCarriedCurrently()) {
			for (TileLocation tl : u.getUnitTiles()) {

				if (tl.row == u.getSafeRow() && tl.column == u.getSafeCol()) {
					continue;
				}

				this.beforeStepOnTile(null, tl);
				this.getTileUnits()[tl.row][tl.column] = u;

			}
		}
	}

	/**
	 * Collapses every unit from the grid scan; resizeMap calls this before copying cells so that
	 * only base cells move.
	 */
	public void generateMegaUnitsToSingular() {
		ArrayList<Unit> units = this.getAllPlayerUnits(null, 0);
		for (Unit unit : units) {
			this.generateMegaUnitToSingular(unit);
		}
	}

	/**
	 * Expands every unit from the grid scan. If expanding one throws, that unit is removed from
	 * every cell of the grid, leaving no partial footprint, and the loop carries on with the rest.
	 */
	public void generateMegaUnitsToExpanded() {
		ArrayList<Unit> units = this.getAllPlayerUnits(null, 0);
		for (Unit unit : units) {
			try {
				this.generateMegaUnitToExpanded(unit);
			} catch (Exception e) {
				if (Defines.isL()) {
					Defines.logv("setOnBuildableCl",
							"expand error : " + Log.getStackTraceString(e));
				}
				for (int i = 0; i < this.getTileUnits().length; i++) {
					for (int j = 0; j < this.getTileUnits()[i].length; j++) {
						if (this.getTileUnits()[i][j] == unit) {
							this.getTileUnits()[i][j] = null;

						}
					}
				}
			}
		}
	}

	enum EUnitListOrderBy {
		WAYPOINT_ORIENTED, DEFAULT, 
	}

	/**
	 * Extra selection rules; a non-empty list always forces the slow grid scan in
	 * getAllPlayerUnits.
	 */
	public static enum EGetUnitsExtras {
		WITH_ALL_ALLIES, WITH_ANIMALS, WITH_CORPSES, AUTO_FIX_INCONSISTENT_UNITS, 
	}

	/**
	 * Orders units with a waypoint before those without; among units with waypoints, higher
	 * movement range first, then shorter distance from the unit's position to its waypoint. Two
	 * units without waypoints compare equal.
	 */
	public class ComparatorEUnitListOrderByWaypointOriented implements
			Comparator<Unit> {

		@Override
		public int compare(Unit u1, Unit u2) {
			if (u1.wayPoint == null && u2.wayPoint == null) {
				return 0;
			}
			if (u1.wayPoint != null && u2.wayPoint == null) {
				return -1;
			}
			if (u1.wayPoint == null && u2.wayPoint != null) {
				return 1;
			}
			if (u1.getMovementRange() > u2.getMovementRange()) {
				return -1;
			}
			if (u1.getMovementRange() < u2.getMovementRange()) {
				return 1;
			}
			int dist1 = WorldMap.getTileDistance(u1.getSafeRowLATER(),
					u1.getSafeColLATER(), u1.wayPoint.row, u1.wayPoint.column);
			int dist2 = WorldMap.getTileDistance(u2.getSafeRowLATER(),
					u2.getSafeColLATER(), u2.wayPoint.row, u2.wayPoint.column);
			if (dist1 < dist2) {
				return -1;
			}
			if (dist1 > dist2) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Returns u when it passes the list filter and null otherwise: LIST_TC keeps isTC units,
	 * LIST_UNITS drops them, LIST_FACTORY keeps factories, LIST_POP_UNITS keeps non-TC units with
	 * positive movement range, LIST_ALL keeps all and unknown values keep none.
	 */
	public static Unit getAllPlayerUnitsSubNeedUnit(Unit u, int listType) {
		switch (listType) {
		case LIST_ALL:
			break;
		case LIST_TC:
			if (!u.isTC()) {
				u = null;
			}
			break;
		case LIST_UNITS:
			if (u.isTC()) {
				u = null;
			}
			break;
		case LIST_FACTORY:
			if (!u.isFactory()) {
				u = null;
			}
			break;
		case LIST_POP_UNITS:
			if (u.isTC() || u.getMovementRange() <= 0) {
				u = null;
			}
			break;
		default:
			u = null;
			break;
		}

		return u;
	}

	/**
	 * Walks the cargo of hostUnit recursively, adding each carried unit that passes the list
	 * filter and the player check, and returns the updated count. Only carried units that pass the
	 * list filter are descended into, so cargo inside a filtered-out carrier is not listed.
	 */
	public int getAllPlayerUnitsSubCarrierFetch(ArrayList<Unit> ret,
			int totalFound, Unit hostUnit, int listType, Player player,
			ArrayList<EGetUnitsExtras> extraOps) {
		if (hostUnit.canCarry()) {
			if (hostUnit.isCarryingCurrently()) {
				ArrayList<Unit> myCarried = hostUnit.getCarriedUnitsForReading();
				for (Unit childUnit : myCarried) {
					Unit cunit = getAllPlayerUnitsSubNeedUnit(childUnit,
							listType);

					if (cunit != null) {
						// The contains check is skipped when both cargo and carrier are
						// single-tiled; otherwise cargo met again through other footprint cells of
						// an expanded carrier is added only once.
						if ((cunit.isSingleTiled() && hostUnit.isSingleTiled()) || !ret.contains(cunit)) {
							if (getAllPlayerUnitsIsPlayerOk(player, extraOps,
									cunit)) {
								totalFound++;
								ret.add(cunit);

							}

							totalFound = getAllPlayerUnitsSubCarrierFetch(ret,
									totalFound, cunit, listType, player, extraOps);
						}
					}
				}

			}
		}
		return totalFound;
	}

	public ArrayList<Unit> getAllPlayerUnits(Player player, int listType,
			EUnitListOrderBy orderBy) {
		return getAllPlayerUnits(player, listType, false, orderBy);
	}

	public ArrayList<Unit> getAllPlayerUnits(Player player, int listType) {
		return getAllPlayerUnits(player, listType, false,
				EUnitListOrderBy.DEFAULT);
	}

	/**
	 * Wraps withAllAllies into an extras list; without it the list stays null.
	 */
	public ArrayList<Unit> getAllPlayerUnits(Player player,
			int listType, boolean withAllAllies, EUnitListOrderBy orderBy) {
		ArrayList<EGetUnitsExtras> extraOps = null;
		if (withAllAllies) {
			extraOps = new ArrayList<EGetUnitsExtras>();
			extraOps.add(EGetUnitsExtras.WITH_ALL_ALLIES);
		}
		return getAllPlayerUnits(player, listType, orderBy, extraOps);
	}

	/**
	 * The fast path copies the player's cached list and is taken only for a non-null player whose
	 * isUnitListUpToDate holds and with no extras; everything else scans the grid.
	 */
	public ArrayList<Unit> getAllPlayerUnits(Player player,
			int listType, EUnitListOrderBy orderBy,
			ArrayList<EGetUnitsExtras> extraOps) {
		if ((extraOps != null && extraOps.size() > 0) || player == null
				|| !player.isUnitListUpToDate()) {
			return getAllPlayerUnitsSlowWay(player, listType, orderBy, extraOps);
		}

		else {
			return getAllPlayerUnitsFastWay(player, listType, orderBy);
		}
	}

	/**
	 * Copies the cached list so callers can change or sort the result without touching the
	 * player's list.
	 */
	private ArrayList<Unit> getAllPlayerUnitsFastWay(Player player,
			int listType, EUnitListOrderBy orderBy) {

		ArrayList<Unit> ret = new ArrayList<Unit>(player.getUnitList(listType));

		if (orderBy == EUnitListOrderBy.WAYPOINT_ORIENTED) {
			Collections.sort(ret,
					new ComparatorEUnitListOrderByWaypointOriented());
		}

		return ret;
	}

	/**
	 * Scans the unit grid in row-major order, adding each matching unit once (multi-tile units are
	 * checked with contains) and then descending into its cargo whether or not the unit itself
	 * matched. Sorting happens only for WAYPOINT_ORIENTED.
	 */
	private ArrayList<Unit> getAllPlayerUnitsSlowWay(Player player,
			int listType, EUnitListOrderBy orderBy,
			ArrayList<EGetUnitsExtras> extraOps) {
		if (extraOps == null) {
			extraOps = new ArrayList<WorldMap.EGetUnitsExtras>();
		}
		ArrayList<Unit> ret = new ArrayList<Unit>();
		int totalFound = 0;
		if (Defines.isL()) {
			Defines.loge("getAllPlayerUnits Slow", "STARTING");
		}
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				// When the inconsistent-units extra is requested, each grid unit's stored position
				// is checked against its cell before it is filtered.
				if (u != null
						&& extraOps.contains(EGetUnitsExtras.AUTO_FIX_INCONSISTENT_UNITS)) {
					getAllPlayerUnitsFixInconsistency(i, j, u);
				}

				if (u != null) {
					if (getAllPlayerUnitsIsPlayerOk(player, extraOps, u)) {
						Unit cu = getAllPlayerUnitsSubNeedUnit(u, listType);
						if (cu != null) {
							if (cu.isSingleTiled() || !ret.contains(cu)) {
								totalFound++;
								ret.add(cu);

							}
						}
					}
					// carried units are collected even if the carrier itself is not listed
					totalFound = getAllPlayerUnitsSubCarrierFetch(ret,
							totalFound, u, listType, player, extraOps);

				}

			}
		}

		if (Defines.isL()) {
			Defines.loge("getAllPlayerUnitsSlow", "ENDING");
		}

		if (orderBy == EUnitListOrderBy.WAYPOINT_ORIENTED) {
			Collections.sort(ret,
					new ComparatorEUnitListOrderByWaypointOriented());
		}

		return ret;

	}

	/**
	 * A null player accepts every unit; otherwise the owner must match, or an extra must allow
	 * allies, units flagged IS_GAIA_ANIMAL or corpses flagged IS_REANIMATABLE.
	 */
	private boolean getAllPlayerUnitsIsPlayerOk(Player player,
			ArrayList<EGetUnitsExtras> extraOps, Unit u) {
		return player == null
				|| u.getPlayer() == player
				|| (extraOps.contains(EGetUnitsExtras.WITH_ALL_ALLIES) && u
						.getPlayer().isAlly(player))
				|| (extraOps.contains(EGetUnitsExtras.WITH_ANIMALS) && u
						.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_ANIMAL))
				|| (extraOps.contains(EGetUnitsExtras.WITH_CORPSES) && u
						.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE));
	}

	/**
	 * A unit with a -1 row or column takes the cell's coordinates, and so does a single-tiled unit
	 * whose stored position differs from its cell. A multi-tile unit with valid coordinates is
	 * left alone, since it also appears on cells other than its base.
	 */
	private void getAllPlayerUnitsFixInconsistency(int i, int j, Unit u) {
		if (u.getSafeRow() == -1 || u.getSafeCol() == -1) {
			if (Defines.isL()) {
				Defines.loge("getAllPlayerUnits",
						"AUTOFIXING unit from -1 !!!: "
								+ u.name());
			}
			u.setRowColumn(i, j);
		}
		if (u.isSingleTiled() && (u.getSafeRow() != i || u.getSafeCol() != j)) {
			if (Defines.isL()) {
				Defines.loge("getAllPlayerUnits",
						"AUTOFIXING unit from differing value!!!: "
								+ u.name());
			}
			u.setRowColumn(i, j);

		}
	}

	/**
	 * A legendary type is searched across all players by dropping the player; other types are
	 * searched within player. Units under construction count.
	 */
	public Unit getUniqueOrLegendaryUnitOnMap(int unitType, Player player) {
		player = Unit.hasSpecUnitAction(unitType,
				Unit.ESpecUnitAction.IS_LEGENDARY) ? null : player;
		return getFirstUnitOnMap(unitType, player, true);
	}

	public Unit getFirstUnitOnMap(int unitType, Player player,
			boolean incInConstr) {
		return getFirstUnitOnMap(unitType, player, incInConstr, LIST_UNITS);
	}

	/**
	 * Returns the first unit of unitType in list order, skipping units under construction unless
	 * incInConstr is set; layer is one of the LIST_ filters, and the shorter overload uses
	 * LIST_UNITS, which excludes isTC units.
	 */
	public Unit getFirstUnitOnMap(int unitType, Player player,
			boolean incInConstr, int layer) {

		ArrayList<Unit> units = player != null ? this.getAllPlayerUnits(player,
				layer) : this.getAllPlayerUnits(null, layer);
		for (Unit unit : units) {
			if (unit.type == unitType) {
				if (incInConstr || !unit.isUnderConstruction) {
					return unit;
				}
			}
		}
		return null;
	}

	/**
	 * Collects the player's factories that are not building anything, deduplicating multi-tile
	 * factories with contains. Returns null rather than an empty list when there are none; only
	 * grid cells are scanned, so carried factories are not seen.
	 */
	public ArrayList<Unit> getAllAssignableFactories(Player player) {
		ArrayList<Unit> ret = null;
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				if (u != null && u.isFactory() && u.getPlayer() == player
						&& u.currentlyBuilding == null
						&& (ret == null || !ret.contains(u))) {
					if (ret == null) {
						ret = new ArrayList<Unit>();
					}
					ret.add(u);

				}
			}
		}
		return ret;
	}

	/**
	 * With a null list, searches every unit from the grid scan, cargo included; returns the first
	 * with the given id or null.
	 */
	public Unit getUnitByID(int guid, ArrayList<Unit> units) {
		if (units == null) {
			units = this.getAllPlayerUnits(null, LIST_ALL);
		}
		if (units != null) {
			for (Unit unit : units) {
				if (unit.getId() == guid) {
					return unit;
				}
			}
		}

		return null;
	}

	/**
	 * Reports whether player owns a unit for which isPassiveUnitForVictory is false. Units
	 * standing on the grid are checked first; only if none qualifies is the player's full unit
	 * list searched.
	 */
	public boolean isPlayerHasActiveUnits(Player player) {
		boolean ret = false;

		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				if (u != null) {

					if (u.getPlayer() == player && !u.isPassiveUnitForVictory()) {
						ret = true;
						// This break leaves only the inner loop; the outer loop keeps going with
						// ret already true, which changes nothing.
						break;
					}
				}

			}
		}
		if (!ret) {
			ArrayList<Unit> units = this.getAllPlayerUnits(player, 0);
			for (Unit u : units) {
				if (u != null) {
					if (!u.isPassiveUnitForVictory()) {
						ret = true;
						break;
					}
				}

			}
		}
		return ret;
	}

	/**
	 * Removes carried units of the given type from ofUnit's cargo at every depth. It iterates a
	 * copy because matches are removed from the list getCarriedUnits returns; a removed unit's own
	 * cargo goes with it and is not searched. No events, auras or UI updates happen here.
	 */
	public void deleteUnitTypeFromMapSub(int type, Unit ofUnit) {
		ArrayList<Unit> extrs = ofUnit.getCarriedUnits();
		ArrayList<Unit> extrsClone = new ArrayList<Unit>();
		for (Unit unit : extrs) {
			extrsClone.add(unit);
		}
		for (Unit u : extrsClone) {
			if (u.type == type) {
				extrs.remove(u);
				continue;
			}
			if (u.canCarry() && u.isCarryingCurrently()) {
				this.deleteUnitTypeFromMapSub(type, u);
			}
		}
	}

	/**
	 * Nulls every grid cell holding a unit of this type and strips matching cargo from the
	 * remaining carriers. Cells are cleared directly, not through deleteUnit, so no death
	 * transforms, events or player list updates follow.
	 */
	public void deleteUnitTypeFromMap(int type) {
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				if (u != null) {

					if (u.type == type) {
						this.getTileUnits()[i][j] = null;
					} else {
						if (u.canCarry() && u.isCarryingCurrently()) {
							this.deleteUnitTypeFromMapSub(type, u);
						}
					}
				}

			}
		}
	}

	/**
	 * Besides the bounds, the terrain cell must be non-null; resizeMap leaves cells beyond the old
	 * map null, so they count as outside.
	 */
	public boolean isTileInMap(int row, int col) {
		if (!isTileInMapNoTileCheck(row, col)) {
			return false;
		}

		return this.getTileTerrain()[row][col] != null;

	}

	public boolean isTileInMapNoTileCheck(TileLocation tl) {
		return this.isTileInMapNoTileCheck(tl.row, tl.column);
	}

	/**
	 * Bounds only: rows 0 to mapSizeRows - 1 and columns 0 to mapSizeColumns - 1, whatever the
	 * terrain.
	 */
	public boolean isTileInMapNoTileCheck(int row, int col) {
		return col >= 0 && row >= 0 && col <= this.mapSizeColumns - 1
				&& row <= this.mapSizeRows - 1;

	}

	/**
	 * For a multi-tile unit, returns the union of the orthogonal neighbours of all footprint cells
	 * minus the footprint itself; the contains check relies on the shared TileLocation instances
	 * to drop duplicates.
	 */
	public ArrayList<TileLocation> getValidAdjacentTiles(Unit u) {
		if (u.isSingleTiled()) {
			return this.getValidAdjacentTiles(u.getSafeRow(), u.getSafeCol());
		} else {
			ArrayList<TileLocation> ret = new ArrayList<TileLocation>();
			TileLocation[] utiles = u.getUnitTiles();
			for (int i = 0; i < utiles.length; i++) {
				ArrayList<TileLocation> t = this
						.getValidAdjacentTiles(utiles[i]);
				for (int j = 0; j < t.size(); j++) {
					if (this.isTileInMapNoTileCheck(t.get(j))
							&& !ret.contains(t.get(j))
							&& !WorldMap.isTileInArray(utiles, t.get(j))) {
						ret.add(t.get(j));
					}
				}
			}
			return ret;
		}
	}

	public Unit getTileUnit(TileLocation loc) {
		return this.getTileUnit(loc.row, loc.column);
	}

	/**
	 * Returns null for cells outside the map or without terrain instead of indexing the grid.
	 */
	public Unit getTileUnit(int row, int col) {
		return this.isTileInMap(row, col) ? this.getTileUnits()[row][col]
				: null;
	}

	public static boolean isTileInArray(TileLocation[] tarr, TileLocation t) {
		for (int i = 0; i < tarr.length; i++) {
			if (tarr[i] != null) {
				if (tarr[i].row == t.row && tarr[i].column == t.column) {
					return true;
				}
			}

		}

		return false;
	}

	/**
	 * type is not consulted; the answer is whether EffectManager finds any sacrificable unit for
	 * the effect's specCostNr.
	 */
	public boolean hasValidSacrificableUnitForMe(Unit unit,
			Const.EffectDef sourceEffectDef, ENearbyUnitType type) {
		return EffectManager.getValidSacrificables(this, unit,
				sourceEffectDef, sourceEffectDef.specCostNr).size() > 0;
	}

	public enum ENearbyUnitType {
		CORPSE, UNIT
	}


	/**
	 * Looks at the eight neighbours of the unit's base cell, orthogonals first, and gathers own
	 * units fit for sacrifice or reanimatable corpses, filtered by specCostTypeList when given. It
	 * stops once specCostNr are found and returns an empty list when fewer exist: needing 2 with
	 * only 1 found yields nothing.
	 */
	public ArrayList<Unit> getValidSacrificableUnitsForMe(Unit unit,
 ENearbyUnitType type,
			int[] specCostTypeList, int specCostNr
	) {
		ArrayList<Unit> ret = new ArrayList<Unit>();

		if (unit == null) {
			return ret;
		}
		ArrayList<TileLocation> tiles = this.getValidAdjacentTilesAndCorners(
				unit.getSafeRow(),
				unit.getSafeCol(), false);
		for (TileLocation tileLocation : tiles) {
			Unit u2 = this.getTileUnits()[tileLocation.row][tileLocation.column];
			if (u2 != null) {
				if (type == ENearbyUnitType.UNIT) {
					if (WorldMap.isUnitGoodForSacrifice(unit, u2, specCostTypeList)) {
						ret.add(u2);
					}
				} else if (type == ENearbyUnitType.CORPSE) {
					if (u2.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE)
							&& ((specCostTypeList == null) || ArrayUtils
									.contains(specCostTypeList, u2.type))) {
						ret.add(u2);
					}

				}
			}

			if (specCostNr <= ret.size()) {
				break;
			}
		}
		if(ret.size()<specCostNr){
			ret.clear();
		}
		return ret;
	}

	
	/**
	 * A candidate must share the sacrificer's owner and be neither a carrier, under construction,
	 * stationary nor a factory; with a type list, its type must be listed.
	 */
	public static boolean isUnitGoodForSacrifice(Unit sacrificer, Unit candidate, int[] specCostTypeList) {
		return candidate.getPlayer() == sacrificer.getPlayer()
				&& !candidate.canCarry()
				&& !candidate.isUnderConstruction &&
				!candidate.isStationary()
				&& !candidate.isFactory()
				&& (specCostTypeList == null || ArrayUtils
						.contains(specCostTypeList, candidate.type));
	}

	
	/**
	 * Checks only the four orthogonal neighbours of the base cell and returns the first unit under
	 * construction there that u can mend to, or null.
	 */
	public Unit getValidAdjacentMendableConstruction(Unit u) {
		ArrayList<TileLocation> tiles = this.getValidAdjacentTiles(u.getSafeRow(),
				u.getSafeCol());
		for (TileLocation tileLocation : tiles) {
			Unit u2 = this.tileUnits[tileLocation.row][tileLocation.column];
			if (u2 != null && u2.isUnderConstruction) {
				if (u.canMendToTile(this, tileLocation.row,
						tileLocation.column)) {
					return u2;
				}
			}
		}
		return null;
	}

	
	/**
	 * Scans a bounding box widened by the footprint size (rows upward, columns rightward) and
	 * keeps cells whose distance to the unit's nearest footprint tile is at most range. A
	 * single-tiled unit at 5/5 with range 1 gets the diamond 4/5, 5/4, 5/5, 5/6, 6/5.
	 */
	public ArrayList<TileLocation> getTilesInRange(Unit u, int range) {
		ArrayList<TileLocation> ret = new ArrayList<WorldMap.TileLocation>();
		int minRow = u.getSafeRow() - range;
		int minCol = u.getSafeCol() - range;
		int maxRow = u.getSafeRow() + range;
		int maxCol = u.getSafeCol() + range;
		if (!u.isSingleTiled()) {
			minRow = u.getSafeRow() - range - (u.unitSizeRow - 1);
			minCol = u.getSafeCol() - range;
			maxRow = u.getSafeRow() + range;
			maxCol = u.getSafeCol() + range + (u.unitSizeCol - 1);

		}
		for (int i = minRow; i <= maxRow; i++) {
			for (int j = minCol; j <= maxCol; j++) {
				if (this.isTileInMap(i, j)) {
					TileLocation referenceTile = u
							.getTileClosestUnitTileHandleMegaBuilding(i, j);
					if (WorldMap.getTileDistance(i, j, referenceTile.row,
							referenceTile.column) <= range) {
						ret.add(this.getTileLocation(i, j));
					}
				}
			}
		}

		return ret;
	}

	public ArrayList<TileLocation> getValidAdjacentTiles(TileLocation
			tileLoc) {
		return getValidAdjacentTiles(tileLoc.row, tileLoc.column);
	}


	public ArrayList<TileLocation> getValidAdjacentTiles(int row, int col) {
		return getValidAdjacentTiles(row, col, false);
	}

	/**
	 * Off-map or null-terrain cells fail. With onlyCarriers, an occupied cell passes only if its
	 * unit can carry and canCarriedUnitsMendFromMe holds; empty cells always pass.
	 */
	private boolean isTileInMapAndYouCanBuildFromThere(
			int row, int col, boolean onlyCarriers) {
		if (isTileInMap(row, col)) {
			if (onlyCarriers) {

				Unit tileUnit = this.getTileUnits()[row][col];
				if (tileUnit != null) {

					if (tileUnit.canCarry()
							&& tileUnit.canCarriedUnitsMendFromMe()) {
						return true;
					} else {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Order is down, up, right, left, each only when the cell passes the check above.
	 */
	public ArrayList<TileLocation> getValidAdjacentTiles(int row, int col,
			boolean onlyCarriers) {
		ArrayList<TileLocation> tiles = new ArrayList<TileLocation>();
		if (isTileInMapAndYouCanBuildFromThere(row + 1, col, onlyCarriers)) {
			tiles.add(this.getTileLocation(row + 1, col));
		}
		if (this.isTileInMapAndYouCanBuildFromThere(row - 1, col, onlyCarriers)) {
			tiles.add(this.getTileLocation(row - 1, col));
		}
		if (this.isTileInMapAndYouCanBuildFromThere(row, col + 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row, col + 1));
		}
		if (this.isTileInMapAndYouCanBuildFromThere(row, col - 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row, col - 1));
		}
		return tiles;
	}

	/**
	 * Orthogonal neighbours first, then the diagonals in the order down-right, up-left, up-right,
	 * down-left.
	 */
	public ArrayList<TileLocation> getValidAdjacentTilesAndCorners(
			int row,
			int col, boolean onlyCarriers) {
		ArrayList<TileLocation> tiles = this.getValidAdjacentTiles(row, col,
				onlyCarriers);
		if (isTileInMapAndYouCanBuildFromThere(row + 1, col + 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row + 1, col + 1));
		}
		if (isTileInMapAndYouCanBuildFromThere(row - 1, col - 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row - 1, col - 1));
		}
		if (isTileInMapAndYouCanBuildFromThere(row - 1, col + 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row - 1, col + 1));
		}
		if (isTileInMapAndYouCanBuildFromThere(row + 1, col - 1, onlyCarriers)) {
			tiles.add(this.getTileLocation(row + 1, col - 1));
		}
		return tiles;

	}

	/**
	 * Always eight slots, clockwise from the upper-left: 0 up-left, 1 up, 2 up-right, 3 right, 4
	 * down-right, 5 down, 6 down-left, 7 left. Slots outside the bounds stay null; cells without
	 * terrain are still included.
	 */
	public TileLocation[] getValidAdjacentTiles8(int row, int col
	) {
		TileLocation[] tiles = new TileLocation[8];
		if (this.isTileInMapNoTileCheck(row - 1, col - 1)) {
			tiles[0] = this.getTileLocation(row - 1, col - 1);
		}
		if (this.isTileInMapNoTileCheck(row - 1, col)) {
			tiles[1] = this.getTileLocation(row - 1, col);
		}
		if (this.isTileInMapNoTileCheck(row - 1, col + 1)) {
			tiles[2] = this.getTileLocation(row - 1, col + 1);
		}
		if (this.isTileInMapNoTileCheck(row, col + 1)) {
			tiles[3] = this.getTileLocation(row, col + 1);
		}
		if (this.isTileInMapNoTileCheck(row + 1, col + 1)) {
			tiles[4] = this.getTileLocation(row + 1, col + 1);
		}
		if (this.isTileInMapNoTileCheck(row + 1, col)) {
			tiles[5] = this.getTileLocation(row + 1, col);
		}
		if (this.isTileInMapNoTileCheck(row + 1, col - 1)) {
			tiles[6] = this.getTileLocation(row + 1, col - 1);
		}
		if (this.isTileInMapNoTileCheck(row, col - 1)) {
			tiles[7] = this.getTileLocation(row, col - 1);
		}
		return tiles;
	}

	/**
	 * Even slots of getValidAdjacentTiles8 (0, 2, 4, 6) are the diagonal corners.
	 */
	public static boolean isCornerInValidAdjacentTiles8(int number) {
		return number % 2 == 0;
	}

	/**
	 * Picks uniformly with a new Random per call; an empty list makes nextInt throw
	 * IllegalArgumentException.
	 */
	public static TileLocation getRandomTileLocation(
			ArrayList<TileLocation> availLocs) {
		Random r = new Random();
		
		int index = r.nextInt ( availLocs.size());
		TileLocation tile = availLocs.get(index);
		return tile;
	}

	/**
	 * Copies the first maxIndex slots. With maxIndex null it uses the count of non-null entries,
	 * which keeps all of them when they lead the array: a, b, null gives a, b.
	 */
	public static TileLocation[] arrayTrim(TileLocation[] r, Integer maxIndex) {
		if (maxIndex == null) {
			maxIndex = 0;
			for (TileLocation tileLocation : r) {
				if (tileLocation != null) {
					maxIndex++;
				}
			}
		}
		TileLocation[] ret = new TileLocation[maxIndex];
		for (int i = 0; i < maxIndex; i++) {
			ret[i] = r[i];
		}
		return ret;
	}

	/**
	 * For a multi-tile type, positions the sample unit at loc, rebuilds its footprint and requires
	 * every footprint cell to be in the map with terrain; a single-tile type needs only loc.
	 * Occupancy and terrain kind are not checked.
	 */
	public boolean getBuildIsPossibleWithBasepointOnlyIsInMapCheck(
			int unitType, TileLocation loc) {
		Unit u = UnitSamples.getSample(unitType);

		if (!u.isSingleTiled()) {
			u.setRowColumn(loc.row, loc.column);
			u.initUnitTiles();
			for (TileLocation tile : u.getUnitTiles()) {

				if (!this.isTileInMap(tile.row, tile.column)) {
					return false;
				}
			}
		} else {
			if (!this.isTileInMap(loc.row, loc.column)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tries every base point that would make the footprint cover loc, stepping rows down and
	 * columns left from it: for a 2x2 type at 4/4 the candidates are 4/4, 4/3, 5/4, 5/3. Each
	 * accepted by getBuildIsPossibleWithBasepoint is kept, and firstOnly returns after the first.
	 * A single-tile type returns loc unchecked.
	 */
	public ArrayList<TileLocation> getBuildBasepoints(int unitType,
			TileLocation loc, boolean firstOnly) {
		Unit u = UnitSamples.getSample(unitType);
		ArrayList<TileLocation> ret = new ArrayList<WorldMap.TileLocation>();
		if (u.isSingleTiled()) {
			ret.add(loc);
		} else {
			for (int i = 0; i < u.unitSizeRow; i++) {
				for (int j = 0; j < u.unitSizeCol; j++) {
					TileLocation tl = this.getTileLocation(loc.row + i, loc.column - j);
					if (this.getBuildIsPossibleWithBasepoint(unitType, tl)) {
						ret.add(tl);
						if (firstOnly) {
							return ret;
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the tiles sorted by distance from row/col, nearest first; Collections.sort is
	 * stable, so equal distances keep their input order. Lists of fewer than two entries come back
	 * as the same object.
	 */
	public ArrayList<TileLocation> getOrderedTileLocations(int row, int col,
			ArrayList<TileLocation> tiles) {
		if (tiles.size() < 2) {
			return tiles;
		}
		ArrayList<TileLocationDistance> tls = new ArrayList<TileLocationDistance>();

		for (TileLocation tl : tiles) {
			TileLocationDistance tlx = new TileLocationDistance(tl,
					this.getTileDistance(row, col, tl));
			tls.add(tlx);
		}
		Collections.sort(tls, new TileLocationComparator()
		);
		ArrayList<TileLocation> ret = new ArrayList<WorldMap.TileLocation>();
		for (TileLocationDistance tile : tls) {
			ret.add(tile.tl);
		}
		return ret;

	}

	public class TileLocationComparator
			implements Comparator<TileLocationDistance> {

		@Override
		public int compare(TileLocationDistance tl1, TileLocationDistance tl2) {

			// Ascending by distance.
			return tl1.distance - tl2.distance;

		}
	}

	public class TileLocationDistance {
		TileLocation tl;
		int distance;

		public TileLocationDistance(TileLocation tl, int distance) {
			super();
			this.tl = tl;
			this.distance = distance;
		}
	}

	/**
	 * Nearest footprint cell to i2/j2; on ties the first in getUnitTiles order wins. A
	 * single-tiled unit returns its own cell.
	 */
	public TileLocation getTileClosestUnitTile(Unit u, int i2, int j2) {
		if (u.isSingleTiled()) {
			return this.getTileLocation(u.getSafeRow(), u.getSafeCol());
		}
		int wDist = Integer.MAX_VALUE;
		TileLocation wClosestTL = null;

		TileLocation[] amuLoc = u.getUnitTiles();
		for (int i = 0; i < amuLoc.length; i++) {
			int testDist = this.getTileDistance(amuLoc[i].row,
					amuLoc[i].column, i2,
					j2);
			if (wDist > testDist) {
				wDist = testDist;
				wClosestTL = amuLoc[i];
			}

		}

		return wClosestTL;
	}

	/**
	 * Farthest footprint cell from i2/j2; the running maximum starts at 0, so only a strictly
	 * positive distance is chosen and ties keep the earlier cell.
	 */
	public TileLocation getTileFarestUnitTile(Unit u, int i2, int j2) {
		if (u.isSingleTiled()) {
			return this.getTileLocation(u.getSafeRow(), u.getSafeCol());
		}
		int wDist = 0;
		TileLocation wClosestTL = null;

		TileLocation[] amuLoc = u.getUnitTiles();
		for (int i = 0; i < amuLoc.length; i++) {
			int testDist = this.getTileDistance(amuLoc[i].row,
					amuLoc[i].column, i2,
					j2);
			if (wDist < testDist) {
				wDist = testDist;
				wClosestTL = amuLoc[i];
			}

		}

		return wClosestTL;
	}

	public static int getTileDistance(int row2, int col2, TileLocation loc) {
		return getTileDistance(row2, col2, loc.row, loc.column);
	}

	/**
	 * Manhattan distance used throughout the map, so a diagonal step counts as two.
	 */
	public static int getTileDistance(
			int row1, int col1, int row2, int col2) {
		return Math.abs(row1 - row2) + Math.abs(col1 - col2);
	}

	public static int getTileDistance(TileLocation tl1, int i2, int j2) {
		return getTileDistance(tl1.row, tl1.column, i2, j2);
	}

	public static int getTileDistance(TileLocation tl1, TileLocation tl2) {
		return getTileDistance(tl1, tl2.row, tl2.column);
	}

	public static int getTileDistance(Unit u, TileLocation tl) {
		return getTileDistance(u, tl.row, tl.column);
	}

	/**
	 * The distance to a multi-tile unit is the distance to its nearest footprint cell.
	 */
	public static int getTileDistance(Unit u, int i0, int j0) {
		if (u.isSingleTiled()) {
			return getTileDistance(u.getSafeRow(), u.getSafeCol(), i0, j0);
		}
		int smallestDist = Integer.MAX_VALUE;
		TileLocation[] amuLoc = u.getUnitTiles();
		for (int i = 0; i < amuLoc.length; i++) {
			int testDist = getTileDistance(amuLoc[i].row, amuLoc[i].column, i0,
					j0);
			if (smallestDist > testDist) {
				smallestDist = testDist;
			}
		}
		return smallestDist;
	}

	/**
	 * A carried u1 is measured from its carrier, recursively up the carrier chain; u2 is used
	 * where it stands. With a multi-tile side, the result is the smallest distance between u1 and
	 * any footprint cell of u2.
	 */
	public static int getUnitDistance(Unit u1, Unit u2) {
		if (u1.isCarriedCurrently()) {
			return getUnitDistance(u1.carriedBy, u2);
		}
		if (u1.isSingleTiled() && u2.isSingleTiled()) {
			return Math.abs(u1.getSafeRow() - u2.getSafeRow())
					+ Math.abs(u1.getSafeCol()
							- u2.getSafeCol());

		}
		int smallestDist = Integer.MAX_VALUE;
		TileLocation[] amuLoc = u2.getUnitTiles();
		for (int i = 0; i < amuLoc.length; i++) {
			int testDist = getTileDistance(u1, amuLoc[i].row, amuLoc[i].column);
			if (smallestDist > testDist) {
				smallestDist = testDist;
			}
		}
		return smallestDist;
	}

	/**
	 * Asks the type's sample unit whether it could stand at loc, accepting only a canStepOnTile
	 * result of 2.
	 */
	public boolean getBuildIsPossibleWithBasepoint(int unitType, TileLocation loc) {
		Unit u = UnitSamples.getSample(unitType);
		return u.canStepOnTile(
				this,
				loc.row, loc.column, true, false) == 2;
	}

	public boolean isTileSteppableByBuildableNoOccupacyCheck(TileLocation loc,
			int unitType) {
		Unit u = UnitSamples.getSample(unitType);
		return u.canStepOnTile(this, loc.row, loc.column,
				0, null, false, true, false) == 2;
	}

	public boolean isTileSteppableByBuildable(int row, int col, int unitType) {
		Unit u = UnitSamples.getSample(unitType);
		return u.canStepOnTile(
				this, row, col, 0, false, true, false) == 2;
	}

	/**
	 * A cell counts as empty when it has no unit or its unit is IS_STEPPABLE; the grid is indexed
	 * directly, so the cell must be in bounds.
	 */
	public boolean isTileEmpty(int row, int col) {
		return this.getTileUnits()[row][col] == null
				|| this.getTileUnits()[row][col]
						.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE);
	}

	public boolean isTileEmpty(TileLocation tileTerrain) {
		return this.isTileEmpty(tileTerrain.row, tileTerrain.column);
	}

	/**
	 * Clear ground here includes PLANET; the cell must also be in the map and empty.
	 */
	public boolean isTileBuildableOnLand(int i, int j) {
		return this.isTileInMap(i, j)
				&& this.getTileTerrain()[i][j].isClearGround()
				&& this.isTileEmpty(i, j);

	}

	public boolean isTileBuildableOnForest(int i, int j) {
		return this.isTileInMap(i, j)
				&& this.getTileTerrain()[i][j].isWood()
				&& this.isTileEmpty(i, j);

	}

	public boolean isTileBuildableOnSpace(int i, int j) {
		return this.isTileInMap(i, j)
				&& this.getTileTerrain()[i][j].isSpace()
				&& this.isTileEmpty(i, j);
	}

	public boolean isTileBuildableOnWater(int i, int j) {
		return this.isTileInMap(i, j)
				&& this.getTileTerrain()[i][j].isWater()
				&& this.isTileEmpty(i, j);
	}

	/**
	 * Shore cells hold negated region ids, so the sign alone decides; tileLands must be generated
	 * first.
	 */
	public boolean isTileLandShore(int i, int j) {
		return this.tileLands[i][j] < 0;
	}

	public boolean isTileWaterShore(int i, int j) {
		return this.getTileWaters()[i][j] < 0;
	}

	/**
	 * Maps each non-neutral player to the tileLands values under the base cells of its isTC or
	 * canOccupyBuilding units. Shore cells carry negated ids and water cells 0, so one island can
	 * appear as both 2 and -2 in a set.
	 */
	public HashMap<Player, HashSet<Integer>> getListOfOwnedIslands() {
		HashMap<Player, HashSet<Integer>> players_to_islands = new HashMap<Player, HashSet<Integer>>();
		for (Player p : this.game.players) {
			if (!p.isNeutral()) {
				players_to_islands.put(p, new HashSet<Integer>());
			}

		}
		for (int i = 0; i < this.getTileUnits().length; i++) {
			for (int j = 0; j < this.getTileUnits()[i].length; j++) {
				Unit u = this.getTileUnits()[i][j];
				if (u != null && (u.isTC() || u.canOccupyBuilding)
						&& !u.getPlayer().isNeutral()) {
					players_to_islands.get(u.getPlayer()).add(
							this.tileLands[u.getSafeRow()][u.getSafeCol()]);
				}

			}
		}
		return players_to_islands;
	}

	public boolean isTileUnloadableToLand(Unit unit, int lakenumber, Unit unit2, boolean considerEnemies) {
		return this.isTileUnloadableToLand(unit.getSafeRowLATER(), unit.getSafeColLATER(), lakenumber, unit2, considerEnemies);
	}

	/**
	 * True when some orthogonal neighbour of i/j is a shore cell of land region lakenumber (stored
	 * as -lakenumber) and refUnit's canStepOnTile returns 2 or 3 there.
	 */
	public boolean isTileUnloadableToLand(int i, int j, int lakenumber, Unit refUnit, boolean considerEnemies) {
		ArrayList<TileLocation> possibleUnloads = this
				.getValidAdjacentTiles(i, j);
		for (int k = 0; k < possibleUnloads.size(); k++) {
			TileLocation pu = possibleUnloads.get(k);

			int unitGridData = refUnit.canStepOnTile(this,
					pu.row, pu.column, considerEnemies, false);
			if (this.tileLands[pu.row][pu.column] == lakenumber * -1
					&& (unitGridData == 2 || unitGridData == 3)) {

				return true;
			}

		}
		return false;
	}

	/**
	 * Scans every shore cell of land region lakenumber and, among its orthogonal neighbours from
	 * which refU2 could be unloaded, keeps the one nearest to refU2's carrier; returns null when
	 * none qualifies. refU2 must be carried, since its carrier is dereferenced.
	 */
	public TileLocation getClosestTileUnloadableToLand(int lakenumber,
			Unit refU2, boolean considerEnemies) {

		refU2.carriedBy.getMyLakeID();
		int clTileDistance = Integer.MAX_VALUE;
		TileLocation clTileLoc = null;
		for (int i = 0; i < this.tileLands.length; i++) {
			for (int j = 0; j < this.tileLands[i].length; j++) {
				if (this.tileLands[i][j] == lakenumber * -1) {
					ArrayList<TileLocation> tiles = this
							.getValidAdjacentTiles(i, j);
					for (TileLocation tileLocation : tiles) {
						if (this.isTileUnloadableToLand(
								tileLocation.row, tileLocation.column,
								lakenumber, refU2, considerEnemies)) {
							int tileDistance = this.getTileDistance(refU2.carriedBy,
									tileLocation.row, tileLocation.column);
							if (clTileDistance > tileDistance) {
								clTileDistance = tileDistance;
								clTileLoc = tileLocation;
							}

						}
					}
				}

			}
		}

		return clTileLoc;
	}

	/**
	 * Scans a box of radius rangeAttack around the base cell, widened for multi-tile units, and
	 * returns at the first cell canShootToTile accepts. The box can reach outside the map; those
	 * coordinates are passed on unchanged.
	 */
	public boolean hasEnemyInRange(Unit unit) {
		int minRow = unit.getSafeRow() - unit.rangeAttack;
		int minCol = unit.getSafeCol() - unit.rangeAttack;
		int maxRow = unit.getSafeRow() + unit.rangeAttack;
		int maxCol = unit.getSafeCol() + unit.rangeAttack;
		if (!unit.isSingleTiled()) {
			minRow = unit.getSafeRow() - unit.rangeAttack
					- (unit.unitSizeRow - 1);
			minCol = unit.getSafeCol() - unit.rangeAttack;
			maxRow = unit.getSafeRow() + unit.rangeAttack;
			maxCol = unit.getSafeCol() + unit.rangeAttack + (unit.unitSizeCol - 1);
		}
		for (int i = minRow; i <= maxRow; i++) {
			for (int j = minCol; j <= maxCol; j++) {
				if (unit.canShootToTile(this, i, j, 0)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same box scan as hasEnemyInRange, with rangeHeal and canHealToTile.
	 */
	public boolean hasHealableInRange(Unit unit) {
		int minRow = unit.getSafeRow() - unit.rangeHeal;
		int minCol = unit.getSafeCol() - unit.rangeHeal;
		int maxRow = unit.getSafeRow() + unit.rangeHeal;
		int maxCol = unit.getSafeCol() + unit.rangeHeal;
		if (!unit.isSingleTiled()) {
			minRow = unit.getSafeRow() - unit.rangeHeal
					- (unit.unitSizeRow - 1);
			minCol = unit.getSafeCol() - unit.rangeHeal;
			maxRow = unit.getSafeRow() + unit.rangeHeal;
			maxCol = unit.getSafeCol() + unit.rangeHeal + (unit.unitSizeCol - 1);
		}
		for (int i = minRow; i <= maxRow; i++) {
			for (int j = minCol; j <= maxCol; j++) {
				if (unit.canHealToTile(this, i, j)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Same box scan, with getSafeMendRange and canMendToTile.
	 */
	public boolean hasMendableInRange(Unit unit) {
		int mendrange = unit.getSafeMendRange();
		int minRow = unit.getSafeRow() - mendrange;
		int minCol = unit.getSafeCol() - mendrange;
		int maxRow = unit.getSafeRow() + mendrange;
		int maxCol = unit.getSafeCol() + mendrange;
		if (!unit.isSingleTiled()) {
			minRow = unit.getSafeRow() - mendrange
					- (unit.unitSizeRow - 1);
			minCol = unit.getSafeCol() - mendrange;
			maxRow = unit.getSafeRow() + mendrange;
			maxCol = unit.getSafeCol() + mendrange + (unit.unitSizeCol - 1);
		}

		for (int i = minRow; i <= maxRow; i++) {
			for (int j = minCol; j <= maxCol; j++) {
				if (unit.canMendToTile(this, i, j)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Places u with its base at destRow/destCol: a steppable or stealth unit already there is
	 * killed without damage, then the cell, the unit's position and the rest of its footprint are
	 * written. The old cells are not cleared, so the unit must already be off the grid or vacated
	 * by the caller.
	 */
	public void putUnitToLoc(Unit u, int destRow, int destCol) {
		this.beforeStepOnTile(
				null, destRow, destCol);
		this.getTileUnits()[destRow][destCol] = u;
		u.setRowColumn(destRow, destCol);
		this.generateMegaUnitToExpanded(u);
	}

	public boolean moveUnitToLoc(Unit u, int destRow, int destCol) {
		return this.moveUnitToLoc(u, destRow, destCol, true);
	}

	/**
	 * Returns true only when u moved into an occupiable carrier owned by another player, neutral
	 * included; a blocked move and an ordinary move both return false. The destination is checked
	 * first: occupants block unless one can carry u, while enemy stealth and steppable units are
	 * stepped on, possibly killing u. Only then is the old position vacated and u boarded or
	 * written onto the grid, followed by terrain effects, auras, visibility and the moved event.
	 */
	public boolean moveUnitToLoc(Unit u, int destRow, int destCol,
			boolean checkLoadUnload) {
		// Captured before vacating, because the aura update afterwards needs the old position.
		int oldRow = u.getSafeRowLATER();
		int oldCol = u.getSafeColLATER();

		// the carrier that takes the moving unit in, if any
		Unit carrier = null;

		// owner of an occupied building, checked for defeat after the move
		Player occupiedFrom = null;
		boolean grablandFromEnemy = false;

		if (!u.isSingleTiled()) {

			TileLocation[] megaLocs = u
					.getUnitTilesWithStartTile(destRow, destCol);

			ArrayList<Unit> spiesNeedToReact = new ArrayList<Unit>();
			boolean hasUnitSubBlockImportant = false;

			subunitgridloop: for (TileLocation megaLoc : megaLocs) {
				if (!this.isTileInMap(megaLoc.row, megaLoc.column)) {
					continue;
				}

				Unit gridunit = this.getTileUnits()[megaLoc.row][megaLoc.column];

				// The unit's own cells do not block, so it can move onto cells its current
				// footprint already covers.
				if (gridunit == u) {
					gridunit = null;
				}
				boolean isSpy = this.isNonSteppable(u, gridunit);

				if (isSpy) {
					spiesNeedToReact.add(gridunit);
				}

				if (gridunit != null && !isSpy) {
					hasUnitSubBlockImportant = true;
				}
				if (gridunit != null) {
					Unit canCarryMe = gridunit.canCarryMeAfterMovingIn(
							u, true,
							checkLoadUnload);

					if (canCarryMe != null) {
						carrier = canCarryMe;
						// The first carrier found wins and the remaining footprint cells are not
						// examined.
						break subunitgridloop;
					}
				}
			}

			if (carrier == null && hasUnitSubBlockImportant) {
				return false;
			}
			// Each stepped-on unit is triggered in turn; if one kills u the move is abandoned,
			// though units already triggered stay dead.
			for (Unit spy : spiesNeedToReact) {
				if (this.beforeStepOnTile(u, spy.getSafeLocation())) {
					return false;

				}
			}

		} else {

			Unit gridunit = this.getTileUnits()[destRow][destCol];

			if (gridunit == u) {
				gridunit = null;
			}

			boolean isSpy = this.isNonSteppable(u, gridunit);

			if (gridunit != null) {
				carrier = gridunit.canCarryMeAfterMovingIn(u, true, checkLoadUnload);

				// An occupant blocks unless it can carry u or is an enemy stealth unit or a
				// steppable unit.
				if (carrier == null && !isSpy) {
					return false;
				}

			}


			if (isSpy) {
				if (Defines.isL()) {
					Defines.logv("SPY", "beforestep called: "
							+ gridunit.name());
				}

				if (this.beforeStepOnTile(u, gridunit.getSafeLocation())) {
					return false;
				}
				// A stepped-on unit is consumed, so u takes the cell itself even if that unit
				// offered to carry it.
				carrier = null;
			}

		}


		// Old cells are cleared, or u leaves its carrier, before the new placement, so a
		// destination overlapping the old footprint ends up referencing u.
		this.moveUnitToLocFinalizeOldLocation(u);

		if (carrier != null) {
			// occupiedFrom is set only for a non-neutral owner other than u's and triggers
			// gameOverCheck after the move; grablandFromEnemy is set for any different owner.
			if (carrier.isOccupiable()) {
				if (!carrier.getPlayer().isNeutral() && u.getPlayer() != carrier
						.getPlayer()) {
					occupiedFrom = carrier.getPlayer();

				}
				if (u.getPlayer() != carrier.getPlayer()) {
					grablandFromEnemy = true;
				}
				carrier.actionOccupy(u);
			}
			// actionOccupy can leave u dead, and a dead unit is not boarded.
			if (u.isAlive()) {
				carrier.carryMe(u, false);
			}

		} else {
			// Without a carrier: write the base cell, update the position, rebuild the footprint
			// for the new base, then expand it.
			this.getTileUnits()[destRow][destCol] = u;

			u.setRowColumn(destRow, destCol);
			u.initUnitTiles();
			this.generateMegaUnitToExpanded(u);

		}

		// Terrain effects, auras, visibility and the moved event apply only if u survived; the
		// defeat check below runs either way.
		if (u.isAlive()) {
			if (this.isNeedTerrainAffectsApply(u)) {
				TerrainAffectHandlerMethods.applyToUnit(u);
			}
			TileLocation oldpos = this.getTileLocation(oldRow, oldCol);
			this.auras.auraUnitSpawnedOrMovedOrDies(u, oldpos, false);

			this.moveUnitToLocRefreshVisibility(u);

			EventHandler.eventUnitMoved(
					this.game, u, destRow, destCol);
		}
		if (occupiedFrom != null) {
			this.game.gameOverCheck(occupiedFrom, null);
		}
		return grablandFromEnemy;
	}

	/**
	 * Returns false when u is carried and any of its carriers has IS_BLOCKING_TERRAIN_AFFECTS;
	 * uncarried units always get terrain effects.
	 */
	public boolean isNeedTerrainAffectsApply(Unit u) {
		if(u.isCarriedCurrently()){
			for (Unit carrier:u.getCarriers()) {
				if(carrier.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BLOCKING_TERRAIN_AFFECTS)){
					return false;
				}
				
			}
		}
		return true;
	}

	/**
	 * True when the occupant is a stealth unit of another player or has IS_STEPPABLE;
	 * moveUnitToLoc steps on such occupants instead of being blocked by them.
	 */
	public boolean isNonSteppable(Unit u, Unit smallGridUnit) {
		boolean isSpy = smallGridUnit != null
				&& smallGridUnit.isStealthUnit()
				&& smallGridUnit.getPlayer() != u.getPlayer();
		return isSpy
				|| (smallGridUnit != null && smallGridUnit
						.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE));
	}

	/**
	 * A unit hidden in a building or temporarily invisible gets its UI hidden and any other live
	 * unit is shown; the owner's visibility is refreshed even for a dead unit.
	 */
	public void moveUnitToLocRefreshVisibility(Unit unit) {
		if (unit.isAlive()) {
			if (unit.isUnitHiddenInBuildingOrTemporaryInvisible()) {
				this.mapUiConnector.hideUiUnit(unit);
			} else {
				this.showUiUnitStealthSafe(unit);
			}
		}
		unit.getPlayer().refreshVisibility(true,
				true);
	}

	public void showUiUnitStealthSafe(Unit unit) {
		this.mapUiConnector.showUiUnit(unit);
	}

	/**
	 * Non-stealth units are always shown; stealth units only when the current observing player can
	 * see them.
	 */
	public boolean isUnitShowableToObserver(Unit unit) {
		return !unit.isStealthUnit()
				||
				game.turnHandler.getCurrentObservingPlayerStealthsSafe()
						.isStealthUnitVisibleToMe(unit);
	}

	/**
	 * An uncarried unit collapses its footprint and then clears its base cell, using its position
	 * before the move; a carried unit is shown in the UI and released by its carrier.
	 */
	public void moveUnitToLocFinalizeOldLocation(Unit u) {
		if (!u.isCarriedCurrently()) {
			this.generateMegaUnitToSingular(u);
			this.getTileUnits()[u.getSafeRow()][u.getSafeCol()] = null;
		}
		if (u.isCarriedCurrently()) {
			this.mapUiConnector.showUiUnit(u);
			u.carriedBy.carryMeNoMore(u, false);
		}
	}

	public boolean beforeStepOnTile(Unit u, TileLocation loc) {
		return this.beforeStepOnTile(u, loc.row, loc.column);
	}

	/**
	 * When the cell holds an IS_STEPPABLE or stealth unit, that unit is killed and deleted; if a
	 * stepper u is given and the occupant has positive power, STEALTH_EXPLODES_ON_STEP and is
	 * finished, it first damages u and plays its explosion. Returns true only when u died from
	 * that damage. No owner check is made here; other occupants and off-map cells return false
	 * untouched.
	 */
	public boolean beforeStepOnTile(Unit u, int row, int col) {
		if (!this.isTileInMap(row, col)) {
			return false;
		}

		Unit steppedOnEnemy = this.getTileUnits()[row][col];
		if (Defines.isL()) {
			Defines.logv("SPY", "beforeStepOnTile ");
		}
		if (steppedOnEnemy != null) {

			if (steppedOnEnemy != null
					&& (steppedOnEnemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE) || steppedOnEnemy
							.isStealthUnit())) {
				if (Defines.isL()) {
					Defines.logv("SPY",
							"beforeStepOnTile steppable: "
									+ steppedOnEnemy.name());
				}


				boolean refUnitDead = false;
				if(u!=null){
					if (steppedOnEnemy.power > 0
							&& steppedOnEnemy
									.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_EXPLODES_ON_STEP)
							&& !steppedOnEnemy.isUnderConstruction) {
						DamageManager.applyDamage(u, steppedOnEnemy,
								steppedOnEnemy.getSafeRow(),
								steppedOnEnemy.getSafeCol()
						);

						this.mapUiConnector
								.showSelfExplodeAnimationOnUnit(steppedOnEnemy);

						refUnitDead = !u.isAlive();
						if (Defines.isL()) {
							Defines.logv("SPY",
									"beforeStepOnTile steppable damage applied to stepper: "
											+ steppedOnEnemy.name());
						}
					}
				}

				if (Defines.isL()) {
					Defines.logv("SPY",
							"beforeStepOnTile spy killed: "
									+ steppedOnEnemy.name());
				}

				Player previousOwner = steppedOnEnemy.getPlayer();
				steppedOnEnemy.killMe();
				this.deleteUnit(steppedOnEnemy, previousOwner);

				if (refUnitDead) {
					return true;
				}

			}

		}
		return false;

	}

	public Unit transformUnit(Unit toTransform, Transform transform,
			Player explicitSide) {
		return transformUnit(toTransform, transform, explicitSide, null, null);
	}

	/**
	 * Replaces toTransform in place by a unit of the transform's target type and returns it, or
	 * null when the unit is no longer at its cell, cannot transform here, or is carried by a
	 * carrier of another side than the new one. The old unit is deleted without a destroyed event
	 * and the new one spawned through the UI connector at the same cell or carrier; id, cargo,
	 * movement, actions, sticky enchants, hp and name carry over as the transform's specs direct.
	 */
	public Unit transformUnit(Unit toTransform, Transform transform,
			Player explicitSide, Integer effectType,
			Unit.EffectAffect excludeAffectFromSticky) {
		String oldName = toTransform.name();
		int oldType = toTransform.type;
		float oldHp = toTransform.hp;
		float oldHpMax = toTransform.hpMax;
		TileLocation safeTL = toTransform.getSafeLocation();

		if (!this.isUnitOnTileReally(toTransform, safeTL)) {
			return null;
		}

		ArrayList<Unit.EffectAffect> weaponEffectAffects = toTransform.weaponEffectAffects;

		Player newSide;

		int newid = toTransform.getId();

		// TO_GAIA hands the unit to the neutral player; otherwise explicitSide, or the current
		// owner when it is null, keeps it.
		if (transform.hasSpec(Transform.ESpec.TO_GAIA)) {
			newSide = this.game.playerNeutral;
		} else {
			newSide = (explicitSide == null) ? toTransform.getPlayer()
					: explicitSide;
		}
		Player oldPlayer = toTransform.getPlayer();
		// The transform is resolved for the new side before its target type is read.
		transform = transform.getTransform(newSide);
		int transformTargetUnitType = transform.getTransformTargetUnitType(
				newSide, effectType);
		if (Defines.isL()) {
			Defines.logv("applyEffectsByThisSlot",
					"transform final target type : "
							+ transformTargetUnitType);
		}

		Unit carried = null;
		carried = toTransform.carriedBy;
		if (toTransform.canTransformUnitHere(transform, effectType)) {
			Unit transformed = null;


			if (newSide != null && carried != null) {
				if (carried.getPlayer() != newSide) {
					return null;
				}

			}

			int actions = toTransform.getRemainingActionCount();
			int movement = toTransform.getRemainingMovement();

			int moveMax = toTransform.getMovementRange();
			ArrayList<Unit> carriedUnits = toTransform.getCarriedUnits();
			// Cargo is detached before deletion so deleteUnitInternal neither unloads nor kills
			// it; it is handed to the new unit below if there was any.
			toTransform.setCarriedUnits(null);

			this.deleteUnitInternal(toTransform, false, null);

			transformed = this.mapUiConnector
					.addUnitToGameCall(
							transformTargetUnitType, newSide, carried,
							safeTL);
			if (transform.hasSpec(Transform.ESpec.TO_GAIA)) {
				transformed.applyPropChange(null, true, false, oldPlayer, null);
			}

			// The old id is kept so references by id stay valid; DROP_ID assigns a fresh one
			// further down.
			transformed.setId(newid);
			if (carriedUnits.size() > 0) {
				transformed.setCarriedUnits(carriedUnits);
			}
			// Movement is reset to full by the reset specs or when the old unit could not move at
			// all, and set to zero by the clear specs; otherwise any leftover movement becomes the
			// new unit's full range and none stays none, e.g. 1 of 3 left gives the new unit its
			// whole range.
			if (transform.hasSpec(Transform.ESpec.RESET_ACTION_MOVEMENT)
					|| transform.hasSpec(Transform.ESpec.RESET_MOVEMENT)
					|| moveMax == 0) {
				transformed.setRemainingMovement(transformed.getMovementRange());

			} else {
				if (transform.hasSpec(Transform.ESpec.CLEAR_ACTION_MOVEMENT)
						|| transform.hasSpec(Transform.ESpec.CLEAR_MOVEMENT)) {
					transformed.setRemainingMovement(0);
				} else {
					transformed.setRemainingMovement(movement);
					if (transformed.getRemainingMovement() > 0) {
						transformed.setRemainingMovement(transformed
								.getMovementRange());
					}
				}

			}
			if (transform.hasSpec(Transform.ESpec.RESET_ACTION_MOVEMENT)
					|| transform.hasSpec(Transform.ESpec.RESET_ACTION)) {
				transformed.remainingActionUnConsume();
			} else {
				if (transform.hasSpec(Transform.ESpec.CLEAR_ACTION_MOVEMENT)
						|| transform.hasSpec(Transform.ESpec.CLEAR_ACTION)) {
					transformed.setRemainingActionCount(0);
				} else {
					// Remaining actions carry over, capped at the new unit's maxActionCount.
					transformed.setRemainingActionCount(actions);
					if (transformed.getRemainingActionCount() > transformed.maxActionCount) {
						transformed
								.setRemainingActionCount(transformed.maxActionCount);
					}
				}
			}

			if (transform.hasSpec(Transform.ESpec.KEEP_ENCHANTS)) {
				if (weaponEffectAffects != null) {
					if (transformed.weaponEffectAffects == null) {
						transformed.weaponEffectAffects = new ArrayList<Unit.EffectAffect>();
					}
					for (Unit.EffectAffect eaf : weaponEffectAffects) {

						Const.EffectDef ed = eaf.getEffectDef();

						boolean skip = false;
						// excludeAffectFromSticky is matched by identity and is not reattached.
						if (excludeAffectFromSticky != null && excludeAffectFromSticky == eaf) {
							skip = true;
						}
						// Only sticky effects are reattached, each through applyEffectAttachAndRun
						// with its original caster and origin.
						if (ed.isSticky() && !skip) {
							EffectManager
									.applyEffectAttachAndRun(
											transformed, eaf.effectCasterUnit,
											eaf.origin, ed,
											eaf.origin
													== 1,
											eaf, new Unit.PropChgModifiers(1));
						}

					}
				}
			}


			if (transform.hasSpec(Transform.ESpec.KEEP_HP)) {
				// KEEP_HP keeps the health ratio: 30 of 60 becomes 50 on a new maximum of 100, and
				// an old maximum of 0 passes the raw value. KEEP_HP_VALUE copies the raw value
				// instead.
				float newHP = (oldHpMax > 0) ? (oldHp * transformed.hpMax)
						/ oldHpMax : oldHp;
				transformed.applyHp(newHP, true);
			} else {
				if (transform.hasSpec(Transform.ESpec.KEEP_HP_VALUE)) {
					transformed.applyHp(oldHp, true);
				}
			}
			// The old name is copied only when it differs from the old type's sample name.
			if (transform.hasSpec(Transform.ESpec.KEEP_NAME)) {
				Unit p = UnitSamples.getSample(oldType);
				if (!ZTSPacket.cmpString(p.name(), oldName)) {
					transformed.name = oldName;
				}
			}
			if (transform.hasSpec(Transform.ESpec.DROP_ID)) {
				transformed.setId(this.game.idNextval());
				EventHandler.eventUnitTransformedToNewId(this.game, transformed);
			}

			// Triggers referring to the unit are pointed at the new object.
			TriggerManager.updateTriggerToUnitReferences(this.game, transformed);
			this.mapUiConnector.updateUiUnitRemainingToDo(transformed);

			return transformed;

		}
		return null;

	}

	/**
	 * True when the cell's unit is toTransform itself or carries it somewhere in its cargo
	 * hierarchy; an empty cell gives false.
	 */
	private boolean isUnitOnTileReally(Unit toTransform, TileLocation safeTL) {

		Unit unitRecheck = this.getTileUnit(safeTL);
		if (unitRecheck != null && unitRecheck != toTransform) {
			return unitRecheck.getCarriedUnitsHierarchical().contains(
					toTransform);
		}
		return unitRecheck != null && toTransform == unitRecheck;

	}


	/**
	 * Revives, for newOwner, every reanimatable unit with a revive transform within Manhattan
	 * distance radius of utLoc. With enableCheckOnly it returns true at the first candidate
	 * without changing anything. Revived units have their action consumed and movement set to 0,
	 * and the result tells whether any revival happened.
	 */
	public boolean animateAllDead(Player newOwner, TileLocation utLoc, int radius, int playerNr, boolean enableCheckOnly) {
		boolean ret = false;

		for (int i = utLoc.row - radius; i <= utLoc.row + radius; i++) {
			for (int j = utLoc.column - radius; j <= utLoc.column + radius; j++) {

				if (isTileInMap(i, j) && getTileDistance(utLoc.row, utLoc.column, i, j) <= radius) {

					Unit corpse = getTileUnits()[i][j];
					if (corpse == null) {
						continue;
					}
					Transform ones = UnitSamples.getSample(corpse.type).getTransformOnRevive(newOwner);
					if (corpse.hasSpecUnitAction(Unit.ESpecUnitAction.IS_REANIMATABLE) && ones != null) {
						if (enableCheckOnly) {
							return true;
						}

						Unit newUnit = transformUnit(corpse, ones, newOwner);
						if (newUnit != null) {
							newUnit = getTileUnits()[i][j];
							newUnit.remainingActionConsume(true);
							newUnit.setRemainingMovement(0, true);
							ret = true;
						}
					}
				}
			}
		}
		return ret;
	}

	public void deleteUnit(Unit enemy, Player playerEnemy) {
		this.deleteUnit(enemy, playerEnemy, true);
	}

	/**
	 * Tries the type's death transform first, unless the unit is under construction or
	 * canBeTransformed is false; on success only the destroyed event is sent, since the transform
	 * already removed the old unit. Otherwise the unit is fully deleted and deleteUnitInternal
	 * sends the event.
	 */
	public void deleteUnit(Unit enemy, Player killedBy,
			boolean canBeTransformed) {
		int oldType = enemy.type;
		Transform death = UnitSamples.getSample(enemy.type).getTransformOnDie(enemy.getPlayer());
		Player oldPlayerFormBeforeDeath = enemy.getPlayer();
		boolean transformed = (death != null) && canBeTransformed
				&& !enemy.isUnderConstruction
				&& this.transformUnit(enemy, death, null) != null;
		if (!transformed) {
			if (Defines.isL()) {
				Defines.logv("DELETEUNIT",
						"deleteUnitInternal : " + enemy.name());
			}
			this.deleteUnitInternal(enemy, true, killedBy);

		} else {

			EventHandler.eventUnitDestroyed(
					this.game, oldPlayerFormBeforeDeath, oldType, killedBy);
		}
	}

	/**
	 * Removes a unit from play: handles its cargo, updates auras, detaches it from its carrier and
	 * assigned carriers, removes it from its owner's list, the UI and the grid, refreshes the
	 * owner's visibility when that owner is observing, and sends the destroyed event only when
	 * destroy is set.
	 */
	public void deleteUnitInternal(Unit enemy, boolean destroy,
			Player killedBy) {
		int oldType = enemy.type;
		Player oldPlayerFormBeforeDeath = enemy.getPlayer();
		if (enemy.canCarry()) {
			boolean raxAdded = false;
			ArrayList<Unit> carried = enemy.getCarriedUnitsClone();
			for (Unit u2 : carried) {
				// At most one carried unit survives: when the dying unit is not itself carried and
				// isCarriedUnitSurvivesIfIDie holds, the first cargo unit is placed on its base
				// cell; every other cargo unit is killed and deleted through deleteUnit, so death
				// transforms can apply to it.
				if (!enemy.isCarriedCurrently() && enemy.isCarriedUnitSurvivesIfIDie && !raxAdded) {
					raxAdded = true;
					// The survivor overwrites the dying unit's base cell; deleteUnitInternalSub
					// later clears that cell only if it still holds the dying unit, so the
					// survivor keeps it.
					this.putUnitToLoc(u2,
							enemy.getSafeRowLATER(),
							enemy.getSafeColLATER());
					u2.carriedBy = null;
					if (!u2.isUnitHiddenInBuildingOrTemporaryInvisible()) {
						this.mapUiConnector.showUiUnit(u2);
					} else {
						this.mapUiConnector.hideUiUnit(u2);
					}

				} else {
					u2.killMe();
					this.deleteUnit(u2, killedBy);
				}
			}
		}

		this.auras.auraUnitSpawnedOrMovedOrDies(enemy, null, true);

		if (enemy.isCarriedCurrently()) {
			enemy.carriedBy.carryMeNoMore(enemy, false);
		}

		enemy.deassignCalledCarrier();
		if (enemy.aiAssignedCarrierForThisUnit != null) {
			enemy.aiAssignedCarrierForThisUnit.deassignCalledCarrier();
		}

		this.deleteUnitInternalSub(enemy, oldPlayerFormBeforeDeath);
		// Visibility is refreshed only when the observing player is playing and owned the unit.
		if (this.turnHandler.isCurrentObservingPlayerPlaying()
				&& this.turnHandler.currentObservingPlayer == oldPlayerFormBeforeDeath)
		{
			Log.e("REFRESH ON_DELETE",
					"refreshing: observer:"
							+ this.turnHandler.currentObservingPlayer.name
							+
							" currplayer:" + this.turnHandler.currentPlayer.name);

			oldPlayerFormBeforeDeath.refreshVisibility(true,
					true);
		} else {
			Log.e("REFRESH ON_DELETE",
					"no refresh! observer:"
							+ this.turnHandler.currentObservingPlayer.name
							+
							" currplayer:" + this.turnHandler.currentPlayer.name);

		}

		if (destroy) {
			EventHandler.eventUnitDestroyed(
					this.game, oldPlayerFormBeforeDeath, oldType, killedBy);
		}

	}

	/**
	 * Kills the unit if still alive, removes it from its owner's list and the UI, collapses its
	 * footprint and clears its base cell only if that cell still references it.
	 */
	public void deleteUnitInternalSub(Unit enemy, Player unitBelongTo) {
		if (enemy.isAlive()) {
			enemy.killMe();
		}
		unitBelongTo.removeUnitFromUnitList(enemy);
		if (Defines.isL()) {
			Defines.logv("SPY", "destroyUiUnit : "
					+ enemy.name());
		}
		this.mapUiConnector.destroyUiUnit(enemy);

		this.generateMegaUnitToSingular(enemy);


		enemy.uiReference = null;
		if (this.isTileInMap(enemy.getSafeRow(), enemy.getSafeCol())) {
			if (this.getTileUnits()[enemy.getSafeRow()][enemy
					.getSafeCol()] == enemy) {
				this.getTileUnits()[enemy.getSafeRow()][enemy
						.getSafeCol()] = null;
			}
		}

	}

	/**
	 * Deletes each live unit of the player through deleteUnitInternal without destroyed events;
	 * units already dead, such as cargo killed along with its carrier, are skipped.
	 */
	public void deleteAllPlayerUnits(Player player) {
		ArrayList<Unit> units = this.getAllPlayerUnits(player, 0);
		for (Unit unit : units) {
			if (!unit.isAlive()) {
				continue;
			}
			this.deleteUnitInternal(unit, false, null);
		}

	}

	/**
	 * Removes every live unit of every player with deleteUnitInternalSub only, so auras, carrier
	 * links, visibility and events are not touched.
	 */
	public void deleteAllUnits() {
		for (Player p : this.game.players) {
			ArrayList<Unit> units = this.getAllPlayerUnits(p, 0);
			for (Unit unit : units) {
				if (!unit.isAlive()) {
					continue;
				}
				this.deleteUnitInternalSub(unit, p);
			}
		}

	}

	/**
	 * A cell counts as reached when it holds either step marker or any positive value.
	 */
	public boolean isTargetReached(int[][] tiles, int i, int j) {
		return tiles[i][j] == HL_STEP_CAN_AND_WAS_STEP
				|| tiles[i][j] == HL_STEP_CAN_AND_WAS_STEP_REUSABLE
				|| tiles[i][j] > HL_STEP_NOT_TESTED;
	}

	/**
	 * Returns the unit's cached grid when caching is on, its cache id matches the global id and a
	 * cache exists. Otherwise it computes movement into pathFindingManager.tilePath, overlays
	 * targetable cells and, with caching on, stores a clone. The uncached return value is the path
	 * finder's shared tilePath, which the next computation overwrites; changing the global id with
	 * setEnableHighlightCacheID invalidates every unit's cache.
	 */
	public int[][] highlightForUnit(Unit unit, int effectCastWannaTD, boolean filterOfMeTrue, boolean enemyStealthOnly) {
		boolean rehighlightNeeded = !isEnableHighlightCache() ||
				getEnableHighlightCacheID() != unit.cachedHighlightID
				|| unit.cachedHighlight == null;

		if (rehighlightNeeded) {

			highlightForUnitAddMovement(unit, filterOfMeTrue, enemyStealthOnly);
			highlightForUnitAddTargetables(unit, effectCastWannaTD);
			if (isEnableHighlightCache()) {
				unit.cachedHighlight = this.pathFindingManager.tilePath.clone();
				unit.cachedHighlightID = getEnableHighlightCacheID();
			} else {
				unit.cachedHighlight = null;
				unit.cachedHighlightID = 0;
			}
		} else {
			if (Defines.isL()) {
				Defines.logv("WorldMap",
						"HIGHLIGHTED from cache: en:"
								+ isEnableHighlightCache() + " id:"
								+ getEnableHighlightCacheID() + " unitid:"
								+ unit.cachedHighlightID + " isnull:"
								+ (unit.cachedHighlight == null));
			}
			return unit.cachedHighlight;
		}

		return this.pathFindingManager.tilePath;

	}

	/**
	 * With effectType above 0, marks cells the effect can reach with HL_CAN_CASTSPELL. Otherwise
	 * marks shootable cells 1, healable cells HL_STEP_CAN_AND_WAS_STEP and mendable cells
	 * HL_STEP_CAN_AND_WAS_STEP_REUSABLE; later checks win, so a cell both shootable and mendable
	 * ends as mendable.
	 */
	private void highlightForUnitAddTargetables(Unit unit, int effectType) {

		// Heal cells are shown only for units without a multi weapon effect, and never while
		// ENGINE_BASED_CONVERTING_FOR_AOS is off.
		boolean addSpecHealTiles = !EffectManager
				.hasWeaponEffectMulti(unit);
		if (!Defines.ENGINE_BASED_CONVERTING_FOR_AOS) {
			addSpecHealTiles = false;
		}


		Integer weaponType = null;
		Const.EffectDef ed = null;

		if (effectType > 0) {
			ed = Const.effectDefs.get(effectType);
			weaponType = EffectManager.getWeaponEffectWeapon(unit,
					effectType);
		}

		for (int i = 0; i < this.pathFindingManager.tilePath.length; i++) {
			for (int j = 0; j
					< this.pathFindingManager.tilePath[i].length;
					j++) {



				if (effectType > 0) {
					if (EffectManager.canEffectToTile(unit, this, i, j, ed,
							weaponType)) {
						this.pathFindingManager.tilePath[i][j] = HL_CAN_CASTSPELL;
					}
				} else {
					if (unit.canShootToTile(this, i, j, 0)) {
						this.pathFindingManager.tilePath[i][j] = 1;
					}
					if (addSpecHealTiles && unit.canHealToTile(this, i, j)) {
						this.pathFindingManager.tilePath[i][j] = HL_STEP_CAN_AND_WAS_STEP;
					}

					if (unit.canMendToTile(this, i, j)) {
						this.pathFindingManager.tilePath[i][j] = HL_STEP_CAN_AND_WAS_STEP_REUSABLE;
					}

				}

			}
		}
	}

	/**
	 * Starts the path search at the unit's position with its remaining movement as both the
	 * integer and the float budget; results land in pathFindingManager.tilePath.
	 */
	private void highlightForUnitAddMovement(Unit u, boolean filterOfMeTrue,
			boolean enemyStealthOnly) {
		int stepBudget = u.getRemainingMovement();

		pathFindingManager.calcUnitPathStepsInit(u, this);
		pathFindingManager.calcUnitPathSteps(
				u, u.getSafeRowLATER(), u.getSafeColLATER(),
				u.getSafeRowLATER(), u.getSafeColLATER(),
				stepBudget, (float) stepBudget, filterOfMeTrue, enemyStealthOnly,
				this);

	}

	/**
	 * Resets tileHighlights to TILE_HIGHLIGHT_NONE; the grid must have been allocated.
	 */
	public void highlightRemove() {
		for (int i = 0; i < this.tileHighlights.length; i++) {
			for (int j = 0; j < this.tileHighlights[i].length; j++) {
				this.tileHighlights[i][j] = TILE_HIGHLIGHT_NONE;
			}
		}
	}

	/**
	 * Builds a fresh grid of build or convert markers around the unit. Only units with a remaining
	 * action get markers; the radius is convertRange for converters, 1 for builders and otherwise
	 * 0, which checks only the unit's own cell.
	 */
	public int[][] highlightForUnitExtra(Unit pl, int pos) {
		int[][] ret = new int[this.mapSizeRows][this.mapSizeColumns];
		int maxRange = 0;
		boolean addSpecHealTiles = !EffectManager.hasWeaponEffectMulti(pl);
		if (pl.hasRemainingAction()) {
			if (pl.canConvert()) {
				maxRange = pl.convertRange;
			} else if (pl.canBuild()) {
				maxRange = 1;
			}

			for (int i = pl.getSafeRowLATER() - maxRange; i <= pl
					.getSafeRowLATER()
					+ maxRange; i++) {
				for (int j = pl.getSafeColLATER() - maxRange; j <= pl
						.getSafeColLATER()
						+ maxRange; j++) {

					ret = highlightForUnitExtraSub(ret, i, j, pl,
							addSpecHealTiles);

				}
			}
		}
		return ret;
	}

	/**
	 * Writes the code for cell i/j into dest unless it is -1, and returns dest.
	 */
	public int[][] highlightForUnitExtraSub(int[][] dest, int i, int j, Unit unit,
			boolean addSpecHealTiles) {

		int assignedColor = 0;
		assignedColor = this.getTileCanBeBuiltOrConverted(i, j, unit,
				addSpecHealTiles);
		if (assignedColor != -1) {
			dest[i][j] = assignedColor;
		}
		return dest;
	}

	/**
	 * HL_CAN_BUILD when the unit can build now and the cell is in the map at distance exactly 1
	 * from its footprint; otherwise HL_CAN_CASTSPELL when the unit can convert to the cell and
	 * heal tiles are enabled; otherwise -1.
	 */
	public int getTileCanBeBuiltOrConverted(int i, int j, Unit unit,
			boolean addSpecHealTiles) {
		if (unit.canBuildCurrently() && this.isTileInMap(i, j)
				&& getTileDistance(unit, i, j) == 1) {
			return HL_CAN_BUILD;
		} else if (unit.canConvert() && unit.canConvertToTile(this, i, j, 0)
				&& addSpecHealTiles) {
			return HL_CAN_CASTSPELL;
		}
		return -1;
	}

	public Tile[][] getTileTerrain() {
		return tileTerrain;
	}

	public void setTileTerrain(Tile[][] tileTerrain) {
		this.tileTerrain = tileTerrain;
	}

	public Unit[][] getTileUnits() {
		return tileUnits;
	}

	public void setTileUnits(Unit[][] tileUnits) {
		this.tileUnits = tileUnits;
	}

	/**
	 * Global cache id shared by all maps; a unit's cached highlight is used only while its stored
	 * id equals this value.
	 */
	public static long getEnableHighlightCacheID() {
		return enableHighlightCacheID;
	}

	public static void setEnableHighlightCacheID(long enableHighlightCacheID) {
		WorldMap.enableHighlightCacheID = enableHighlightCacheID;
	}

	/**
	 * Starts at 1, so it differs from the 0 stored when a unit's cache is dropped.
	 */
	private static transient long enableHighlightCacheID = 1;

	public static boolean isEnableHighlightCache() {
		return enableHighlightCache;
	}

	public static void setEnableHighlightCache(boolean enableHighLightCache) {
		WorldMap.enableHighlightCache = enableHighLightCache;
	}

	public int[][] getTileWaters() {
		return tileWaters;
	}

	public void setTileWaters(int[][] tileWaters) {
		this.tileWaters = tileWaters;
	}

	/**
	 * Crops or extends the map to the inclusive box minRow..maxRow by minCol..maxCol in old
	 * coordinates. Units outside are deleted and their decor erased, footprints collapsed, kept
	 * cells copied to new coordinates and the size recorded on the map and game.modifiedMapIdent;
	 * then terrain classes, water and land regions and footprints are rebuilt. Box cells beyond
	 * the old map get null terrain and the default sprite: a 10x10 map cut to rows 2..5, columns
	 * 0..11 becomes 4x12 with columns 10 and 11 empty.
	 */
	public void resizeMap(Terrain terrainObject, int minRow, int minCol, int maxRow, int maxCol) {

		int countrows = maxRow - minRow + 1;
		int countcols = maxCol - minCol + 1;
		Tile[][] newTileTerrain = new Tile[countrows][countcols];
		Unit[][] newTileUnits = new Unit[countrows][countcols];
		int[][] newTileHighlights = new int[countrows][countcols];

		Terrain terrainNew = new Terrain(countrows, countcols);

		for (int row = 0; row < this.mapSizeRows; row++) {
			for (int col = 0; col < this.mapSizeColumns; col++) {
				if (row < minRow || row > maxRow || col < minCol || col > maxCol) {
					Unit u = this.tileUnits[row][col];
					if (u != null) {
						// deleteUnit runs death transforms and destroyed events as usual for these
						// units.
						this.deleteUnit(u, null);
					}
					this.mapUiConnector.terrainDecorTileErase(terrainObject, row, col);
				}
			}
		}
		// Collapsing first means only base cells are copied; footprints are rebuilt from the new
		// positions at the end.
		this.game.mWorldMap.generateMegaUnitsToSingular();
		int newRow = 0;
		int newCol = 0;
		for (int row = minRow; row <= maxRow; row++) {
			newCol = 0;
			for (int col = minCol; col <= maxCol; col++) {
				// Still tested against the old size and terrain, since the size fields are updated
				// only after copying.
				if (isTileInMap(row, col)) {
					newTileTerrain[newRow][newCol] = this.tileTerrain[row][col];
					newTileUnits[newRow][newCol] = this.tileUnits[row][col];
					if (tileHighlights != null) {
						newTileHighlights[newRow][newCol] = this.tileHighlights[row][col];
					}
					Integer ret;
					ret = terrainObject.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
					if (ret != null) {

						terrainNew.put(newRow, newCol, PreparedSprites.ETargetedLayers.TERRAIN, ret);
					}
					ret = terrainObject.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
					if (ret != null) {
						terrainNew.put(newRow, newCol, PreparedSprites.ETargetedLayers.TERRAIN_DECOR, ret);
					}



				} else {
					newTileTerrain[newRow][newCol] = null;
					newTileUnits[newRow][newCol] = null;
					newTileHighlights[newRow][newCol] = TILE_HIGHLIGHT_NONE;
					Integer ret = Terrain.getDefaultTile();
					terrainNew.put(newRow, newCol, PreparedSprites.ETargetedLayers.TERRAIN, ret);
				}
				newCol++;

			}
			newRow++;
		}
		this.game.modifiedMapIdent.sizeRows = countrows;
		this.game.modifiedMapIdent.sizeColumns = countcols;
		this.mapSizeRows = countrows;
		this.mapSizeColumns = countcols;
		// Cached TileLocations were keyed for the old column count, so the cache is dropped.
		this.tileLocations = null;
		this.tileTerrain = newTileTerrain;
		this.tileUnits = newTileUnits;
		for (int row = 0; row < this.mapSizeRows; row++) {
			for (int col = 0; col < this.mapSizeColumns; col++) {
				Unit u = this.tileUnits[row][col];
				if (u != null) {
					// Every unit left on the grid sits only on its base cell, so this sets its new
					// base position.
					u.setRowColumn(row, col);
				}
			}
		}
		this.tileHighlights = newTileHighlights;
		this.game.modifiedMapIdent.tileTerrain = newTileTerrain;
		this.game.modifiedMapIdent.tileUnits = newTileUnits;
		this.game.modifiedMapIdent.terrain = terrainNew;

		// Terrain classes follow the copied sprites; water and land regions must be regenerated
		// after them, and footprints expanded last with the new coordinates.
		initOnDeviceTerrainRefreshTerrainTileArray(this.getTileTerrain(), terrainNew);
		this.generateTileWaters();
		this.generateTileLands();
		this.game.mWorldMap.generateMegaUnitsToExpanded();
	}

	/**
	 * Applies the definition of each cell's TERRAIN sprite and then its TERRAIN_DECOR sprite to
	 * the matching Tile, so a decor definition with a non-zero class overrides the base one.
	 * Sprite ids without a definition are skipped, each adding a line to the returned text.
	 */
	public static String initOnDeviceTerrainRefreshTerrainTileArray(Tile[][] tileTerrain, Terrain terrain) {
		String output = "";
		TerrainTileDefinition ttd;
		for (int row = 0; row < terrain.tileTerrainBase.length; row++) {
			for (int col = 0; col < terrain.tileTerrainBase[row].length; col++) {
				Integer ret;
				ret = terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN);
				if (ret != null) {
					ttd = Maps.terrainTileDefinitions.get(ret);
					if (ttd == null) {
						output += "\nTerrain weirdidy: TERRAIN tile in  has no terraintiledefinition:" + ret + " row:" + row + " col:" + col;
					} else {
						alterTileTerrainTile(tileTerrain, row, col, ttd);
					}
				}
				ret = terrain.get(row, col, PreparedSprites.ETargetedLayers.TERRAIN_DECOR);
				if (ret != null) {
					ttd = Maps.terrainTileDefinitions.get(ret);
					if (ttd == null) {
						output += "\nTerrain weirdidy: DECOR tile in   has no terraintiledefinition:" + ret + " row:" + row + " col:" + col;
					} else {
						alterTileTerrainTile(tileTerrain, row, col, ttd);
					}
				}
			}

		}
		return output;
	}

	public void alterTileTerrainTile(int row, int col, TerrainTileDefinition ttd) {
		alterTileTerrainTile(this.getTileTerrain(), row, col, ttd);

	}

	/**
	 * A definition with class 0 changes nothing. Otherwise an existing Tile takes the class as
	 * terrainTypeID along with the class's legacy ETileType, and a null cell gets a new Tile with
	 * both.
	 */
	public static void alterTileTerrainTile(Tile[][] tileTerrainX, int row, int col, TerrainTileDefinition ttd) {
		if (ttd.terrainClassID != 0) {

			if (tileTerrainX[row][col] != null) {
				tileTerrainX[row][col].terrainTypeID = ttd.terrainClassID;
				tileTerrainX[row][col].type = Const.terrainTypes.get(ttd.terrainClassID).oldTileTypeForBackwardCompatibility;
			} else {
				tileTerrainX[row][col] = new WorldMap.Tile(Const.terrainTypes.get(ttd.terrainClassID).oldTileTypeForBackwardCompatibility, ttd.terrainClassID);
			}

		}
	}

	/**
	 * Both location tests index the terrain grid directly, so the cell must be in the map with
	 * terrain.
	 */
	public boolean isLocationOutInSpace(TileLocation tl) {
		return this.getTileTerrain()[tl.row][tl.column].isSpaceTerrain();

	}

	public boolean isLocationAtSubSpace(TileLocation tl) {
		return this.getTileTerrain()[tl.row][tl.column].isSubSpaceTerrain();
	}

	/**
	 * Bresenham line from start to end, both included, stepping one column, one row or both per
	 * iteration as the error term directs. From 0/0 to 2/1: dCol 1, dRow 2, err -1, and the points
	 * are 0/0, 1/0 and 2/1.
	 */
	public List<TileLocation> findBresenhamLine(TileLocation start, TileLocation end) {
		int row = start.row;
		int col = start.column;
		int endRow = end.row;
		int endCol = end.column;

		List<TileLocation> tiles = new ArrayList<TileLocation>();

		int dCol = Math.abs(endCol - col);
		int dRow = Math.abs(endRow - row);
		int stepRow = 1;
		int stepCol = col < endCol ? 1 : -1;
		// Rows step down when row >= endRow; with equal rows dRow is 0 and the row never changes,
		// so the direction does not matter.
		if (row >= endRow) {
			stepRow = -1;
		}
		int err = dCol - dRow;
		while (true) {
			// Each point goes through getTileLocation, so in-map points are the shared instances.
			tiles.add(getTileLocation(row, col));
			if (col == endCol && row == endRow) {
				return tiles;
			}
			int err2 = err * 2;
			if (err2 > -dRow) {
				err -= dRow;
				col += stepCol;
			}
			if (err2 < dCol) {
				err += dCol;
				row += stepRow;
			}
		}
	}
}
