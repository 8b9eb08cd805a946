package com.tellevan.strategylibrary.map.path;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Movement search on the map's tiles. Each step to one of the four neighbours costs one movement
 * point. tilePath holds, for each reached tile, the step code of Unit.canStepOnTile: 2 free,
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
     * Marks in tilePath every tile the unit reaches from startRow/startCol with stepBudget steps.
     */
    public void calcUnitPathSteps(Unit u, int startRow, int startCol, int row, int col, int stepBudget, float budget,
                                  boolean filterOfMeTrue, boolean enemyStealthOnly, WorldMap wmap) {
        int[][] dist = search(u, startRow, startCol, (int) Math.min(stepBudget, budget), enemyStealthOnly, wmap, null);
        for (int r = 0; r < dist.length; r++) {
            for (int c = 0; c < dist[r].length; c++) {
                if (dist[r][c] >= 0) tilePath[r][c] = (r == startRow && c == startCol) ? 2 : u.canStepOnTile(wmap, r, c, true, enemyStealthOnly);
            }
        }
    }

    /**
     * Breadth-first search: the step count to each reached tile (-1 unreached); parents, when
     * given, receive the previous tile of each reached tile as row * columns + column.
     */
    int[][] search(Unit u, int startRow, int startCol, int maxSteps, boolean ignoreStealth, WorldMap wmap, int[][] parents) {
        int[][] dist = new int[wmap.mapSizeRows][wmap.mapSizeColumns];
        for (int[] d : dist) Arrays.fill(d, -1);
        dist[startRow][startCol] = 0;
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{startRow, startCol});
        while (!queue.isEmpty()) {
            int[] t = queue.poll();
            int d = dist[t[0]][t[1]];
            if (d >= maxSteps) continue;
            for (int[] s : STEPS) {
                int r = t[0] + s[0], c = t[1] + s[1];
                if (!wmap.isTileInMap(r, c) || dist[r][c] >= 0) continue;
                int code = u.canStepOnTile(wmap, r, c, true, ignoreStealth);
                if (code < 2) continue;
                dist[r][c] = d + 1;
                if (parents != null) parents[r][c] = t[0] * wmap.mapSizeColumns + t[1];
                if (code != 3) queue.add(new int[]{r, c});
            }
        }
        return dist;
    }

    public class PathFinding {
        /**
         * The shortest path from the unit to the tile, without the unit's own tile, cut to the
         * unit's remaining movement. Empty when the tile can't be reached.
         */
        public WorldMap.TileLocation[] calcUnitPath(Unit u, int column, int row, boolean isIgnoreStealthUnits, WorldMap wmap) {
            int[][] parents = new int[wmap.mapSizeRows][wmap.mapSizeColumns];
            int startRow = u.getSafeRow(), startCol = u.getSafeCol();
            int[][] dist = search(u, startRow, startCol, Integer.MAX_VALUE, isIgnoreStealthUnits, wmap, parents);
            if (!wmap.isTileInMap(row, column) || dist[row][column] <= 0) return new WorldMap.TileLocation[0];
            WorldMap.TileLocation[] path = new WorldMap.TileLocation[dist[row][column]];
            int r = row, c = column;
            for (int i = path.length - 1; i >= 0; i--) {
                path[i] = wmap.getTileLocation(r, c);
                int p = parents[r][c];
                r = p / wmap.mapSizeColumns;
                c = p % wmap.mapSizeColumns;
            }
            int moves = Math.min(path.length, u.getRemainingMovement());
            // a move may not end on a tile it only passes through
            while (moves > 0 && u.canStepOnTile(wmap, path[moves - 1].row, path[moves - 1].column, true, isIgnoreStealthUnits) == 4) moves--;
            return Arrays.copyOf(path, moves);
        }
    }
}
