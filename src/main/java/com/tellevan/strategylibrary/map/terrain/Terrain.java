package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.map.Maps;

/**
 * The tile ids of a map drawn on the device: a base terrain layer and a decoration layer,
 * indexed [row][column]; null where a layer has no tile.
 */
public class Terrain {
    public Integer[][] tileTerrainBase;
    public Integer[][] tileTerrainDecor;
    /** True when the tiles come from a TMX map rather than the map editor. */
    public boolean tmxBased;

    public Terrain(int rows, int columns) {
        tileTerrainBase = new Integer[rows][columns];
        tileTerrainDecor = new Integer[rows][columns];
    }

    /** One int key for a tile: row * columns + column. */
    public static int getMixedFromRowCol(int row, int col, int columns) {
        return row * columns + col;
    }

    /** The base tile new map cells get: the default terrain, as the editor's (entry 1). */
    public static Integer getDefaultTile() {
        return Maps.terrainTileDefinitions.keyAt(1);
    }

    public boolean isNonTMXBased() {
        return !tmxBased;
    }

    Integer[][] layer(PreparedSprites.ETargetedLayers targetLayer) {
        return targetLayer == PreparedSprites.ETargetedLayers.TERRAIN_DECOR ? tileTerrainDecor : tileTerrainBase;
    }

    public Integer get(int row, int col, PreparedSprites.ETargetedLayers targetLayer) {
        return layer(targetLayer)[row][col];
    }

    /** The tile id, 0 where there is none. */
    public int getNotNull(int row, int col, PreparedSprites.ETargetedLayers targetLayer) {
        Integer id = get(row, col, targetLayer);
        return id == null ? 0 : id;
    }

    public void put(int row, int col, PreparedSprites.ETargetedLayers targetLayer, Integer tileId) {
        layer(targetLayer)[row][col] = tileId;
    }

    public void del(int row, int col, PreparedSprites.ETargetedLayers targetLayer) {
        layer(targetLayer)[row][col] = null;
    }
}
