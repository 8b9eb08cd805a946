package com.tellevan.strategylibrary.map.terrain;

/**
 * The tile that stands for a group of joinable tiles in autotiling.
 */
public class MasterTile {
    public int id;
}
