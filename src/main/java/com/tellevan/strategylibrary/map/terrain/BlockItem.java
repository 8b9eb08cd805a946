/*
 * Holds one tile of a Block, its tile id and its row and column offset from the block's master
 * tile, all set once by the constructor.
 */
package com.tellevan.strategylibrary.map.terrain;

public class BlockItem {
    int tileId;
    int rowDelta;
    int colDelta;

    public BlockItem(int tileId, int rowDelta, int colDelta) {
        this.tileId = tileId;
        this.rowDelta = rowDelta;
        this.colDelta = colDelta;
    }

    public int getTileId() {
        return tileId;
    }

    public int getRowDelta() {
        return rowDelta;
    }

    public int getColDelta() {
        return colDelta;
    }
}
