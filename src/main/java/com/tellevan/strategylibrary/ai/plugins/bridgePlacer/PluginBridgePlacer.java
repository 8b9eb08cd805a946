/*
 * Holds the result type of the bridge placer and the storage it keeps between AI turns. The
 * storage is a static field, so every caller shares it.
 */
package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Bridge and shipyard placement for the AI.
 */
public class PluginBridgePlacer {
    public static PersistStorage persistStorage = new PersistStorage();

    public static class BuildSuggestions {
        public ArrayList<API.Bridge> bridges = new ArrayList<>();
        public ArrayList<API.Shipyard> shipyards = new ArrayList<>();
    }

    /**
     * Kept between AI turns: the land connections found for each player, with their score.
     */
    public static class PersistStorage {
        final HashMap<Integer, LinkedHashMap<TileConnection, Float>> tileConnections = new HashMap<>();

        /**
         * Creates a player's map on the first request and returns the stored one afterwards, so
         * changes made by the caller stay in the storage.
         */
        public LinkedHashMap<TileConnection, Float> tileConnectionsGetForPlayer(int playerIndex) {
            LinkedHashMap<TileConnection, Float> res = tileConnections.get(playerIndex);
            if (res == null) {
                res = new LinkedHashMap<>();
                tileConnections.put(playerIndex, res);
            }
            return res;
        }
    }
}
