package com.tellevan.strategylibrary.map.path;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Movement search on the map's tiles. A step to one of the four neighbours costs one movement
 * point divided by the unit's terrain modifier of the entered tile (0.5 costs 2).
 * tilePath holds, for each reached tile, the step code of Unit.canStepOnTile: 2 free,
 * 3 a carrier that takes the unit (the move ends there), 4 a unit it may pass through (no stop).
 */
public class PathFindingManager {
    private static final int[][] STEPS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};

    final WorldMap map;
    public int[][] tilePath;
    public final PathFinding pathFinding = new PathFinding();

    public PathFindingManager(WorldMap map) {
        this.map = map;
    }

    public void calcUnitPathStepsInit(Unit u, WorldMap wmap) {
        tilePath = new int[wmap.mapSizeRows][wmap.mapSizeColumns];
    }

    /**
     * Marks in tilePath every tile the unit reaches from startRow/startCol within the budget.
     */
    public void calcUnitPathSteps(Unit u, int startRow, int startCol, int row, int col, int stepBudget, float budget,
                                  boolean filterOfMeTrue, boolean enemyStealthOnly, WorldMap wmap) {
        float[][] dist = search(u, startRow, startCol, Math.min(stepBudget, budget), enemyStealthOnly, wmap, null);
        for (int r = 0; r < dist.length; r++) {
            for (int c = 0; c < dist[r].length; c++) {
                if (dist[r][c] >= 0) tilePath[r][c] = (r == startRow && c == startCol) ? 2 : u.canStepOnTile(wmap, r, c, true, enemyStealthOnly);
            }
        }
    }

    /**
     * The movement a step onto the tile costs: 1 divided by the unit's terrain modifier there, 1
     * where the unit has no terrain affinity or no modifier for the tile (a carrier takes it).
     */
    public static float stepCost(Unit u, int row, int col, WorldMap wmap) {
        WorldMap.Tile tile = wmap.getTileTerrain()[row][col];
        float modifier = tile != null && tile.hasTerrainTypeID() && u.hasTerrainAffinity() ? u.getTerrainMovementModifier(tile.terrainTypeID) : 1;
        return modifier > 0 ? 1 / modifier : 1;
    }

    /**
     * Cheapest-path search: the movement spent to reach each tile (-1 unreached); parents, when
     * given, receive the previous tile of each reached tile as row * columns + column.
     */
    float[][] search(Unit u, int startRow, int startCol, float budget, boolean ignoreStealth, WorldMap wmap, int[][] parents) {
        float[][] dist = new float[wmap.mapSizeRows][wmap.mapSizeColumns];
        for (float[] d : dist) Arrays.fill(d, -1);
        dist[startRow][startCol] = 0;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startRow, startCol});
        while (!queue.isEmpty()) {
            int[] t = queue.poll();
            float d = dist[t[0]][t[1]];
            for (int[] s : STEPS) {
                int r = t[0] + s[0], c = t[1] + s[1];
                if (!wmap.isTileInMap(r, c)) continue;
                float next = d + stepCost(u, r, c, wmap);
                if (next > budget || (dist[r][c] >= 0 && dist[r][c] <= next)) continue;
                int code = u.canStepOnTile(wmap, r, c, true, ignoreStealth);
                if (code < 2) continue;
                dist[r][c] = next;
                if (parents != null) parents[r][c] = t[0] * wmap.mapSizeColumns + t[1];
                if (code != 3) queue.add(new int[]{r, c});
            }
        }
        return dist;
    }

    public class PathFinding {
        /**
         * The cheapest path from the unit to the tile, without the unit's own tile, cut to the
         * unit's remaining movement. Empty when the tile can't be reached.
         */
        public WorldMap.TileLocation[] calcUnitPath(Unit u, int column, int row, boolean isIgnoreStealthUnits, WorldMap wmap) {
            int[][] parents = new int[wmap.mapSizeRows][wmap.mapSizeColumns];
            int startRow = u.getSafeRow(), startCol = u.getSafeCol();
            float[][] dist = search(u, startRow, startCol, Float.MAX_VALUE, isIgnoreStealthUnits, wmap, parents);
            if (!wmap.isTileInMap(row, column) || dist[row][column] <= 0) return new WorldMap.TileLocation[0];
            ArrayList<WorldMap.TileLocation> tiles = new ArrayList<>();
            for (int r = row, c = column; r != startRow || c != startCol; ) {
                tiles.add(wmap.getTileLocation(r, c));
                int p = parents[r][c];
                r = p / wmap.mapSizeColumns;
                c = p % wmap.mapSizeColumns;
            }
            Collections.reverse(tiles);
            WorldMap.TileLocation[] path = tiles.toArray(new WorldMap.TileLocation[0]);
            int moves = 0;
            while (moves < path.length && dist[path[moves].row][path[moves].column] <= u.getRemainingMovement()) moves++;
            // a move may not end on a tile it only passes through
            while (moves > 0 && u.canStepOnTile(wmap, path[moves - 1].row, path[moves - 1].column, true, isIgnoreStealthUnits) == 4) moves--;
            return Arrays.copyOf(path, moves);
        }

        /** The movement the unit spends walking the path. */
        public float calcPathCost(Unit u, WorldMap.TileLocation[] path, WorldMap wmap) {
            float cost = 0;
            for (WorldMap.TileLocation t : path) cost += stepCost(u, t.row, t.column, wmap);
            return cost;
        }
    }
}
