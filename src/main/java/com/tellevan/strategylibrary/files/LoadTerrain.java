package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;

import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.MasterTile;

/** loads the terrain tile join file the map editor's autotiling uses */
public class LoadTerrain {
    private static TerrainJoinFile terrainJoinFile;

    public static class TerrainJoinFile {
        public boolean isMasterTile(int tileID) {
            throw new UnsupportedOperationException("mapedit");
        }

        /** 1 when the tile is a block's master part, 0 when in no block */
        public int isInBlock(int tileID) {
            throw new UnsupportedOperationException("mapedit");
        }

        public boolean isTileATransitionToThisTerrainType(int tileID, String terrainClassName) {
            throw new UnsupportedOperationException("mapedit");
        }

        public int getReplacementTile(PreparedSprites.ETargetedLayers layer, int tileID, Integer[] neighbourTiles) {
            throw new UnsupportedOperationException("mapedit");
        }

        public int getAlternative(int tileID) {
            throw new UnsupportedOperationException("mapedit");
        }

        public MasterTile getMasterTileSmart(int tileID) {
            throw new UnsupportedOperationException("mapedit");
        }

        public Block getBlock(int tileID) {
            throw new UnsupportedOperationException("mapedit");
        }
    }

    public static TerrainJoinFile getTerrainJoinFile() {
        return terrainJoinFile;
    }

    public static boolean isTerrainJoinFileLoaded() {
        return terrainJoinFile != null;
    }

    public static void loadTileJoinDefinitions(Context context, AssetManager assets) {
        throw new UnsupportedOperationException("data");
    }
}
