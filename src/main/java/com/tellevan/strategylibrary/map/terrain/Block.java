package com.tellevan.strategylibrary.map.terrain;

import java.util.ArrayList;

/**
 * Tiles placed together with a tile (the block's master part, id), each at an offset from it.
 */
public class Block {
    public int id;
    public ArrayList<BlockItem> blockItems = new ArrayList<BlockItem>();
}
