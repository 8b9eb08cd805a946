/* Stand-in for AndEngine's TMXTile: keeps its model (global tile id and place in the layer), draws nothing. */
package org.andengine.extension.tmx;

public class TMXTile {
	private final int mGlobalTileID;
	private final int mTileColumn;
	private final int mTileRow;

	public TMXTile(final int pGlobalTileID, final int pTileColumn, final int pTileRow) {
		this.mGlobalTileID = pGlobalTileID;
		this.mTileColumn = pTileColumn;
		this.mTileRow = pTileRow;
	}

	public int getGlobalTileID() {
		return this.mGlobalTileID;
	}

	public int getTileColumn() {
		return this.mTileColumn;
	}

	public int getTileRow() {
		return this.mTileRow;
	}

	public TMXProperties<TMXTileProperty> getTMXTileProperties(final TMXTiledMap pTMXTiledMap) {
		return pTMXTiledMap.getTMXTileProperties(this.mGlobalTileID);
	}
}
