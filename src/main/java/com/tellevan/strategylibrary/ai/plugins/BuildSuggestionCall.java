/*
 * Suggests bridges and shipyards for a player. callIt pairs each of the player's town centres with
 * each town centre of a non-allied player, finds the cheapest four-way path between them with
 * connect, and turns the path's unbridged water tiles into a bridge. The player's stored
 * connections are cleared and refilled with each accepted path and its score. A bridge sharing a
 * tile with an earlier one is dropped, so the results depend on the order of the town centre list.
 */
package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.TileConnection;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;

/**
 * Asks the bridge placer plugin where the player should build bridges and shipyards.
 */
public class BuildSuggestionCall {
    /**
     * An unbridged water tile costs this much against 1 for land, so the search prefers land and
     * crosses water only where that shortens the path enough.
     */
    static final int WATER_STEP_COST = 5;

    /**
     * For each own town centre and each enemy or neutral one, the cheapest way over land and water
     * (water steps cost more); its unbridged water tiles are a bridge, scored by the target's value per
     * tile, and the shore tile before them a shipyard. A race with no bridge to build gets none.
     */
    public static PluginBridgePlacer.BuildSuggestions callIt(Game game, Player player) {
        PluginBridgePlacer.BuildSuggestions res = new PluginBridgePlacer.BuildSuggestions();
        // A race that can't produce any unit for the bridge task gets empty suggestions.
        if (AiProduction.getProducableUnitTypesUnfiltered(player.raceOfPlayer, "BASIC_TASK_BUILD_BRIDGE").isEmpty()) return res;
        WorldMap map = game.mWorldMap;
        LinkedHashMap<TileConnection, Float> connections = PluginBridgePlacer.persistStorage.tileConnectionsGetForPlayer(player.playerIndex);
        // Cleared first, so the stored connections hold only this call's results.
        connections.clear();
        HashSet<API.PTileLocation> used = new HashSet<>();
        ArrayList<Unit> tcs = map.getAllPlayerUnits(null, WorldMap.LIST_TC);
        for (Unit own : tcs) {
            if (own.getPlayer() != player) continue;
            for (Unit other : tcs) {
                // Own and allied town centres are not destinations.
                if (other.getPlayer() == player || player.isAlly(other.getPlayer())) continue;
                TileConnection tc = connect(map, own.getSafeLocation(), other.getSafeLocation());
                if (tc == null) continue;
                API.Bridge bridge = new API.Bridge();
                API.Shipyard yard = null;
                API.PTileLocation prev = null;
                boolean overlaps = false;
                for (API.PTileLocation t : tc.path.keySet()) {
                    Unit onTile = map.getTileUnits()[t.row][t.column];
                    // Water tiles without a finished bridge-like unit become bridge tiles; a
                    // bridge still under construction counts as open water here.
                    if (!map.isLandLike(t.row, t.column) && (onTile == null || !onTile.isBridgeLikeUnitType() || onTile.isUnderConstruction)) {
                        bridge.bridgeTiles.add(new API.BridgeTile(t.row, t.column));
                        overlaps |= used.contains(t);
                        // The shipyard goes on the tile just before the first bridge tile. A path
                        // that starts on water has no such tile and gets no shipyard.
                        if (yard == null && prev != null) {
                            yard = new API.Shipyard();
                            yard.shipyardLocation = prev;
                        }
                    }
                    prev = t;
                }
                if (bridge.bridgeTiles.isEmpty() || overlaps) continue;
                used.addAll(bridge.bridgeTiles);
                // The target's value is shared out per bridge tile; for example, a value of 300
                // over 3 tiles scores 100.
                bridge.score = other.getUnitValue() / bridge.bridgeTiles.size();
                connections.put(tc, bridge.score);
                res.bridges.add(bridge);
                if (yard != null) res.shipyards.add(yard);
            }
        }
        return res;
    }

    /** Dijkstra over the four neighbours; a water tile costs 1 once a bridge stands on it. */
    static TileConnection connect(WorldMap map, WorldMap.TileLocation from, WorldMap.TileLocation to) {
        int rows = map.mapSizeRows, cols = map.mapSizeColumns;
        int[] dist = new int[rows * cols], parent = new int[rows * cols];
        java.util.Arrays.fill(dist, Integer.MAX_VALUE);
        int start = from.row * cols + from.column, end = to.row * cols + to.column;
        dist[start] = 0;
        parent[start] = -1;
        PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> Integer.compare(a[1], b[1]));
        queue.add(new int[]{start, 0});
        while (!queue.isEmpty()) {
            int[] q = queue.poll();
            // Skips stale queue entries whose tile got a cheaper distance after being queued.
            if (q[1] > dist[q[0]]) continue;
            // Stops as soon as the destination is taken from the queue, since its distance is then
            // final.
            if (q[0] == end) break;
            int r0 = q[0] / cols, c0 = q[0] % cols;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int r = r0 + d[0], c = c0 + d[1];
                if (!map.isTileInMap(r, c)) continue;
                int n = r * cols + c, nd = q[1] + stepCost(map, r, c);
                if (nd < dist[n]) {
                    dist[n] = nd;
                    parent[n] = q[0];
                    queue.add(new int[]{n, nd});
                }
            }
        }
        if (dist[end] == Integer.MAX_VALUE) return null;
        ArrayList<Integer> steps = new ArrayList<>();
        // Walks the parents back from the end and inserts each one at the front, so the path
        // starts at the first tile.
        for (int i = end; i != -1; i = parent[i]) steps.add(0, i);
        TileConnection tc = new TileConnection();
        for (int i : steps) tc.path.put(new API.PTileLocation(i / cols, i % cols), stepCost(map, i / cols, i % cols));
        return tc;
    }

    static int stepCost(WorldMap map, int row, int col) {
        Unit u = map.getTileUnits()[row][col];
        return map.isLandLike(row, col) || (u != null && u.isBridgeLikeUnitType()) ? 1 : WATER_STEP_COST;
    }
}
