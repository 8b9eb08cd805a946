/* Stand-in for AndEngine's ITiledTextureRegion: keeps its model (tiles and the current tile), draws nothing. */
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
	int getCurrentTileIndex();

	void setCurrentTileIndex(int pCurrentTileIndex);

	ITextureRegion getTextureRegion(int pTileIndex);

	int getTileCount();
}
