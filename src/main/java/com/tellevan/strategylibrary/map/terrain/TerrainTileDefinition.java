package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.PreparedSprites;

/**
 * One terrain tile the map editor can place: its image, its layer and the terrain class it gives
 * the map tile (0 leaves the tile's terrain alone).
 */
public class TerrainTileDefinition {
    public int id;
    public int imgPrepTextureID;
    public PreparedSprites.ETargetedLayers layer;
    public int terrainClassID;
    public String terrainClassName;
    public boolean obsolete;
}
