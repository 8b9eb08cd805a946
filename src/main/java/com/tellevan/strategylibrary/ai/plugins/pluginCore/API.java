/*
 * Defines the tile, bridge and shipyard types that the AI plugins pass around.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;

/**
 * Data the AI plugins exchange with the game.
 */
public class API {

    /**
     * A tile location with value equality, so it can be a map key.
     */
    public static class PTileLocation extends WorldMap.TileLocation {
        public PTileLocation(int row, int column) {
            super(row, column);
        }

        @Override
        public boolean equals(Object o) {
            // Matches any tile location with the same row and column, so a BridgeTile equals a
            // PTileLocation of the same tile, as the bridge overlap check needs.
            return o instanceof WorldMap.TileLocation && ((WorldMap.TileLocation) o).row == row && ((WorldMap.TileLocation) o).column == column;
        }

        @Override
        public int hashCode() {
            // For example, row 2, column 3 hashes to 65.
            return row * 31 + column;
        }
    }

    public static class BridgeTile extends PTileLocation {
        public BridgeTile(int row, int column) {
            super(row, column);
        }
    }

    public static class Bridge {
        public float score;
        public ArrayList<BridgeTile> bridgeTiles = new ArrayList<>();
    }

    public static class Shipyard {
        public PTileLocation shipyardLocation;
    }
}
