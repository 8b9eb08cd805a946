package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;

import android.util.Log;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;

/** loads the terrain tile definitions and the tile join file the map editor's autotiling uses */
public class LoadTerrain {
    public static final String fileTerrainTiles = "terrain/terrain_tiles.json";
    public static final String fileTerrainJoin = "terrain/terrain_join.json";
    private static TerrainJoinFile terrainJoinFile;

    static class TilesLoad {
        TileLoad[] tiles;
    }

    static class TileLoad {
        int id;
        String imgName;
        PreparedSprites.ETargetedLayers layer;
        String terrainClassName;
        boolean obsolete;
    }

    public static class Alternative {
        public int tileId;
        public int[] alternativeIds;
    }

    public static class Transition {
        public int tileId;
        public String toTerrainClassName;
    }

    public static class TerrainJoinFile {
        public MasterTile[] masterTiles;
        public Block[] blocks;
        public Alternative[] alternatives;
        public Transition[] transitions;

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
        String file = FileManager.readAssetTextFile(assets, fileTerrainJoin);
        try {
            if (file == null) throw new RuntimeException("file missing");
            terrainJoinFile = new Gson().fromJson(file, TerrainJoinFile.class);
        } catch (Exception e) {
            GameForm.throwResourceLoadException.append("Terrain join ERROR:" + fileTerrainJoin + " x:" + Log.getStackTraceString(e));
        }
    }

    /** fills Maps.terrainTileDefinitions (needs the terrain types of the consts) */
    public static void loadTerrainTileDefinitions(AssetManager assets) {
        String file = FileManager.readAssetTextFile(assets, fileTerrainTiles);
        TilesLoad load;
        try {
            if (file == null) throw new RuntimeException("file missing");
            load = new Gson().fromJson(file, TilesLoad.class);
        } catch (Exception e) {
            GameForm.throwResourceLoadException.append("Terrain tiles ERROR:" + fileTerrainTiles + " x:" + Log.getStackTraceString(e));
            return;
        }
        Maps.terrainTileDefinitions.clear();
        if (load.tiles == null) return;
        for (TileLoad l : load.tiles) {
            TerrainTileDefinition d = new TerrainTileDefinition();
            d.id = l.id;
            d.layer = l.layer;
            d.obsolete = l.obsolete;
            d.terrainClassName = l.terrainClassName;
            if (l.terrainClassName != null) {
                d.terrainClassID = Const.translateTerrainTypeIDString(l.terrainClassName);
                if (d.terrainClassID == -1) {
                    GameForm.throwResourceLoadException.append("Terrain tile " + l.id + ": terrain type not found: " + l.terrainClassName);
                    continue;
                }
            }
            if (l.imgName == null || l.layer == null) {
                GameForm.throwResourceLoadException.append("Terrain tile " + l.id + ": needs imgName and layer");
                continue;
            }
            d.imgPrepTextureID = PreparedTextures.nextID();
            PreparedTextures.add(d.imgPrepTextureID, l.imgName, 1, false, null, null, null);
            Maps.terrainTileDefinitions.put(d.id, d);
        }
    }
}
