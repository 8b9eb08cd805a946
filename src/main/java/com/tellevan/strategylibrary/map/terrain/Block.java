package com.tellevan.strategylibrary.map.terrain;

import java.util.ArrayList;

/**
 * Tiles placed together with a tile, each at an offset from it.
 */
public class Block {
    public ArrayList<BlockItem> blockItems = new ArrayList<BlockItem>();
}
