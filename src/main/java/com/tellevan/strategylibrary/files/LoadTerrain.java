/*
 * Loads two terrain assets. The tile definitions fill Maps.terrainTileDefinitions and register one
 * prepared texture per tile. The join file is parsed directly into a TerrainJoinFile and kept in a
 * static field. TerrainJoinFile answers questions about master tiles, blocks, look-alike
 * alternatives and transitions by scanning its arrays. Several of its methods look tiles up in
 * Maps.terrainTileDefinitions, so they fall back to their defaults until the tile definitions are
 * loaded. Load failures become messages in GameForm.throwResourceLoadException.
 */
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
import com.tellevan.strategylibrary.map.terrain.BlockItem;
import com.tellevan.strategylibrary.map.terrain.MasterTile;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;

/** loads the terrain tile definitions and the tile join file the map editor's autotiling uses */
public class LoadTerrain {
    public static final String fileTerrainTiles = "terrain/terrain_tiles.json";
    public static final String fileTerrainJoin = "terrain/terrain_join.json";
    /**
     * Stays null until a join file parses; isTerrainJoinFileLoaded reports exactly that.
     */
    private static TerrainJoinFile terrainJoinFile;

    static class TilesLoad {
        TileLoad[] tiles;
    }

    static class TileLoad {
        int id;
        String imgName;
        /**
         * Gson maps the layer name in the JSON to the enum constant of the same name.
         */
        PreparedSprites.ETargetedLayers layer;
        String terrainClassName;
        /**
         * Copied into the definition unchanged; loading does not skip obsolete tiles.
         */
        boolean obsolete;
    }

    /**
     * A tile and its look-alike tile ids, which getAlternative picks from.
     */
    public static class Alternative {
        public int tileId;
        public int[] alternativeIds;
    }

    /**
     * A tile that draws its own terrain class's edge toward toTerrainClassName. Its own class
     * comes from its tile definition, not from this record.
     */
    public static class Transition {
        public int tileId;
        public String toTerrainClassName;
    }

    /**
     * Gson fills the four arrays straight from the join file. Any of them can be null when the
     * file leaves it out, and each query checks for that.
     */
    public static class TerrainJoinFile {
        public MasterTile[] masterTiles;
        public Block[] blocks;
        public Alternative[] alternatives;
        public Transition[] transitions;

        /**
         * Only exact ids listed as masters count; use getMasterTileSmart to resolve transitions
         * too.
         */
        public boolean isMasterTile(int tileID) {
            if (masterTiles != null) for (MasterTile m : masterTiles) if (m.id == tileID) return true;
            return false;
        }

        /** 1 when the tile is a block's master part, 2 when another part of a block, 0 when in no block */
        public int isInBlock(int tileID) {
            // A block's own id is checked before its items. Example: a tile equal to a block id
            // gives 1 even if it is also listed as an item.
            if (blocks != null) for (Block b : blocks) {
                if (b.id == tileID) return 1;
                for (BlockItem bi : b.blockItems) if (bi.getTileId() == tileID) return 2;
            }
            return 0;
        }

        /** a null terrain class asks whether the tile is a transition to any terrain */
        public boolean isTileATransitionToThisTerrainType(int tileID, String terrainClassName) {
            // Example: a transition of tile 12 to "water" answers true for ("water") and for null,
            // but false for ("sand").
            if (transitions != null) for (Transition t : transitions)
                if (t.tileId == tileID && (terrainClassName == null || terrainClassName.equals(t.toTerrainClassName))) return true;
            return false;
        }

        /**
         * A tile of a joinable terrain next to another terrain becomes the transition of its terrain
         * class to that terrain, if the join file has one; otherwise the tile stays.
         */
        public int getReplacementTile(PreparedSprites.ETargetedLayers layer, int tileID, Integer[] neighbourTiles) {
            // The tile is first resolved to its master, so a transition tile is replaced from its
            // class's master.
            MasterTile master = getMasterTileSmart(tileID);
            TerrainTileDefinition own = master == null ? null : Maps.terrainTileDefinitions.get(master.id);
            // Without a master, a definition for it, or any transitions, the tile comes back
            // unchanged.
            if (own == null || transitions == null) return tileID;
            for (Integer n : neighbourTiles) {
                TerrainTileDefinition nd = n == null ? null : Maps.terrainTileDefinitions.get(n);
                // Neighbours that are empty, undefined, on another layer, without a class, or of
                // the tile's own class cannot call for a transition.
                if (nd == null || nd.layer != layer || nd.terrainClassName == null || nd.terrainClassName.equals(own.terrainClassName)) continue;
                for (Transition t : transitions) {
                    TerrainTileDefinition td = Maps.terrainTileDefinitions.get(t.tileId);
                    // Takes the first transition whose own tile is of this tile's class and that
                    // leads to the neighbour's class. Example: a grass tile next to water gives
                    // the grass-to-water transition tile.
                    if (td != null && nd.terrainClassName.equals(t.toTerrainClassName) && own.terrainClassName != null && own.terrainClassName.equals(td.terrainClassName)) return t.tileId;
                }
            }
            // With no foreign neighbour the master id comes back, so a transition tile whose
            // neighbours all match reverts to the plain master.
            return master.id;
        }

        /** one of the tile's look-alikes, picked at random, or the tile itself */
        public int getAlternative(int tileID) {
            if (alternatives != null) for (Alternative a : alternatives)
                if (a.tileId == tileID && a.alternativeIds != null && a.alternativeIds.length > 0) {
                    // i runs from 0 to the array length, because Math.random() stays below 1. With
                    // two alternatives, the tile and each alternative come up one time in three.
                    int i = (int) (Math.random() * (a.alternativeIds.length + 1));
                    return i == 0 ? tileID : a.alternativeIds[i - 1];
                }
            return tileID;
        }

        /** the master tile of a master or transition tile (a transition belongs to the master of its terrain class), else null */
        public MasterTile getMasterTileSmart(int tileID) {
            // Without master tiles no tile can be resolved.
            if (masterTiles == null) return null;
            for (MasterTile m : masterTiles) if (m.id == tileID) return m;
            TerrainTileDefinition td = Maps.terrainTileDefinitions.get(tileID);
            // Anything that is neither a master nor a transition to some terrain gets null.
            if (td == null || td.terrainClassName == null || !isTileATransitionToThisTerrainType(tileID, null)) return null;
            // The first master whose definition has the same terrain class as the transition is
            // taken.
            for (MasterTile m : masterTiles) {
                TerrainTileDefinition md = Maps.terrainTileDefinitions.get(m.id);
                if (md != null && td.terrainClassName.equals(md.terrainClassName)) return m;
            }
            return null;
        }

        /**
         * Only a block's own id finds it; a block item's id gives null.
         */
        public Block getBlock(int tileID) {
            if (blocks != null) for (Block b : blocks) if (b.id == tileID) return b;
            return null;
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
            // A missing file is turned into an exception, so both failures share one message. On
            // failure terrainJoinFile keeps its earlier value.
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
            // A missing file throws here so it is reported like a parse error and returns before
            // the map is cleared.
            if (file == null) throw new RuntimeException("file missing");
            load = new Gson().fromJson(file, TilesLoad.class);
        } catch (Exception e) {
            GameForm.throwResourceLoadException.append("Terrain tiles ERROR:" + fileTerrainTiles + " x:" + Log.getStackTraceString(e));
            return;
        }
        // Cleared only after the parse succeeded, so a broken file keeps the earlier definitions.
        Maps.terrainTileDefinitions.clear();
        if (load.tiles == null) return;
        for (TileLoad l : load.tiles) {
            TerrainTileDefinition d = new TerrainTileDefinition();
            d.id = l.id;
            d.layer = l.layer;
            d.obsolete = l.obsolete;
            d.terrainClassName = l.terrainClassName;
            // A tile without a class is allowed. A class name that the consts do not know drops
            // the whole tile.
            if (l.terrainClassName != null) {
                d.terrainClassID = Const.translateTerrainTypeIDString(l.terrainClassName);
                if (d.terrainClassID == -1) {
                    GameForm.throwResourceLoadException.append("Terrain tile " + l.id + ": terrain type not found: " + l.terrainClassName);
                    continue;
                }
            }
            // Tiles without an image or a layer are skipped before a texture id is taken, so only
            // accepted tiles use texture ids.
            if (l.imgName == null || l.layer == null) {
                GameForm.throwResourceLoadException.append("Terrain tile " + l.id + ": needs imgName and layer");
                continue;
            }
            // Each accepted tile gets its own prepared texture id, which the definition keeps to
            // draw it.
            d.imgPrepTextureID = PreparedTextures.nextID();
            PreparedTextures.add(d.imgPrepTextureID, l.imgName, 1, false, null, null, null);
            Maps.terrainTileDefinitions.put(d.id, d);
        }
    }
}
