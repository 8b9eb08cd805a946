/* Stand-in for AndEngine's TMXLayer: keeps its model (a named grid of tiles with a fog value per tile), draws nothing. */
package org.andengine.extension.tmx;

import java.util.Arrays;

import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class TMXLayer extends SpriteBatch {
	private final String mName;
	private final TMXTile[][] mTMXTiles;
	private final int[][] mFogAlpha;

	public TMXLayer(final String pName, final int pTileColumns, final int pTileRows, final ITexture pTexture, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pTexture, pTileColumns * pTileRows, pVertexBufferObjectManager);
		this.mName = pName;
		this.mTMXTiles = new TMXTile[pTileRows][pTileColumns];
		this.mFogAlpha = new int[pTileRows][pTileColumns];
		for (final int[] row : this.mFogAlpha) {
			Arrays.fill(row, 100);
		}
	}

	public String getName() {
		return this.mName;
	}

	public int getTileColumns() {
		return this.mTMXTiles.length == 0 ? 0 : this.mTMXTiles[0].length;
	}

	public int getTileRows() {
		return this.mTMXTiles.length;
	}

	public TMXTile getTMXTile(final int pTileColumn, final int pTileRow) {
		return this.mTMXTiles[pTileRow][pTileColumn];
	}

	void setTile(final TMXTile pTMXTile) {
		this.mTMXTiles[pTMXTile.getTileRow()][pTMXTile.getTileColumn()] = pTMXTile;
	}

	/** Fog over one tile, as a percentage of the tile that shows (0 hidden, 100 fully shown). */
	public void setFogMapTile(final int pAlpha, final int pTileRow, final int pTileColumn) {
		this.mFogAlpha[pTileRow][pTileColumn] = pAlpha;
	}

	public int getFogMapTile(final int pTileRow, final int pTileColumn) {
		return this.mFogAlpha[pTileRow][pTileColumn];
	}
}
