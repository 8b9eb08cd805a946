/*
 * Keeps the static registry of maps by key, the ordered map lists by list ID and the terrain tile
 * definitions, and answers lookups over them. getMap looks a key up in maps first and, for a key
 * not ending in .tmx, falls back to the user store and then the market store of MapPersistHandler.
 * List entries are MapIdentLazy, so list lookups compare keys only and resolve a MapIdent through
 * getMap when asked. getEarnedAwards uses getMap to turn a finished game's turn count into stars
 * and gems.
 */
package com.tellevan.strategylibrary.map;

import android.content.Context;
import android.util.SparseArray;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The known maps by map key, the map lists shown by PredefMapsFragment (by list ID), and the
 * terrain tile definitions. The map loader fills them.
 */
public class Maps {

    public enum EMapTypes {
        HIST, TUTO, FIX, MP_SCENARIO
    }

    // key prefix of a TMX-free copy of a TMX map
    public static final String C_CUSTOM_MAP_PREFIX = "custom_";

    /**
     * Keys of mapLists; the market and user list IDs are negative, the skirmish and campaign ones
     * are not.
     */
    public static final int LIST_ID_SKIRMISH = 0;
    public static final int LIST_ID_CAMPAIGN = 1;
    public static final int LIST_ID_MARKET = -101;
    public static final int LIST_ID_USER = -102;

    /**
     * Terrain.getDefaultTile reads the key at index 1 of this array, so it needs at least two
     * entries by then.
     */
    public static SparseArray<TerrainTileDefinition> terrainTileDefinitions = new SparseArray<TerrainTileDefinition>();
    public static final HashMap<String, MapIdent> maps = new HashMap<String, MapIdent>();
    /**
     * Insertion order is kept, so getMapListIDOfMapKey returns the first list added that holds a
     * key.
     */
    public static final LinkedHashMap<Integer, ArrayList<MapIdentLazy>> mapLists = new LinkedHashMap<Integer, ArrayList<MapIdentLazy>>();

    public static class StarterPlayer {
        public int playerNr;
        public String name;
        public Defines.EController controllerType;
        public int team;
        public int race;
        public Defines.EColors color;

        /**
         * Gson, which rebuilds a MapIdent with its starter players from JSON, can build instances
         * through this constructor.
         */
        public StarterPlayer() {
        }

        public StarterPlayer(int playerNr, String name, Defines.EController controllerType, int team, int race, Defines.EColors color) {
            this.playerNr = playerNr;
            this.name = name;
            this.controllerType = controllerType;
            this.team = team;
            this.race = race;
            this.color = color;
        }

        /**
         * Only AI1 and AI2 count as AI; every other controller type is treated as not AI.
         */
        public boolean isAiPlayer() {
            return controllerType == Defines.EController.AI1 || controllerType == Defines.EController.AI2;
        }
    }

    /**
     * gems stays 0 unless getEarnedAwards sets it.
     */
    public static class EarnedAwards {
        public int stars;
        public int gems;
    }

    /**
     * A null key gives null without touching any store.
     */
    public static MapIdent getMap(String mapKey) {
        if (mapKey == null)
            return null;
        MapIdent ident = maps.get(mapKey);
        // A TMX key is only looked up in maps; a TMX-free key missing there is tried in the user
        // store, then in the market store.
        if (ident == null && isTMXFreeMapID(mapKey)) {
            ident = MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.USER, mapKey);
            if (ident == null)
                ident = MapPersistHandler.loadMapIdent(MapPersistHandler.EMapidentType.MARKET, mapKey);
        }
        return ident;
    }

    public static boolean isTMXFreeMapID(String mapKey) {
        // "a.tmx" is a TMX map, "custom_a" is TMX-free, and null is neither.
        return mapKey != null && !mapKey.endsWith(".tmx");
    }

    public static void initMapDataIfNeeded(Context context) {
        // Only checks whether maps is empty, so a partly filled registry is not reloaded.
        if (maps.isEmpty())
            Game.callReinitializer(context, Game.EReinitializeType.MAPS);
    }

    public static Integer getMapListIDOfMapKey(Context context, String mapKey) {
        for (Map.Entry<Integer, ArrayList<MapIdentLazy>> entry : mapLists.entrySet()) {
            for (MapIdentLazy lazy : entry.getValue()) {
                // Returns null when no list holds the key or the key is null.
                if (mapKey != null && mapKey.equals(lazy.mapKey))
                    return entry.getKey();
            }
        }
        return null;
    }

    public static ArrayList<MapIdentLazy> getMapListOfMapKey(Context context, String mapKey) {
        Integer listID = getMapListIDOfMapKey(context, mapKey);
        return listID == null ? null : mapLists.get(listID);
    }

    /**
     * One star for a win, two within maxTurnsFor2Star turns, three within maxTurnsFor3Star.
     * Payable maps give 1, 2 or 4 gems for them, one less on the easier AI2 difficulty.
     */
    public static EarnedAwards getEarnedAwards(String mapKey, int turns, int score, Defines.EController difficulty, boolean isNotEditorRunned) {
        EarnedAwards awards = new EarnedAwards();
        MapIdent ident = getMap(mapKey);
        awards.stars = 1;
        if (ident == null)
            return awards;
        // Both checks run in order, so the 3-star test wins when both pass; with limits 20 and 12,
        // 15 turns gives 2 stars, 10 gives 3 and 25 stays at 1. A limit of 0 or less turns that
        // star off.
        if (ident.maxTurnsFor2Star > 0 && turns <= ident.maxTurnsFor2Star)
            awards.stars = 2;
        if (ident.maxTurnsFor3Star > 0 && turns <= ident.maxTurnsFor3Star)
            awards.stars = 3;
        if (ident.isPayable() && isNotEditorRunned)
            awards.gems = (awards.stars == 3 ? 4 : awards.stars) - (difficulty == Defines.EController.AI2 ? 1 : 0);
        return awards;
    }

    /**
     * Appends to the caller's list, skipping obsolete definitions, null names and names already
     * present, so a class shared by several tiles is listed once.
     */
    public static void getAllTerrainTypeNames(ArrayList<String> names) {
        for (int i = 0; i < terrainTileDefinitions.size(); i++) {
            TerrainTileDefinition definition = terrainTileDefinitions.valueAt(i);
            if (!definition.obsolete && definition.terrainClassName != null && !names.contains(definition.terrainClassName))
                names.add(definition.terrainClassName);
        }
    }
}
