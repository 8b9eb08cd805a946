package com.tellevan.strategylibrary;

import org.andengine.entity.sprite.batch.SpriteBatch;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * The sprite batch that draws map terrain; Ui never removes one when it clears a tile.
 */
public class MapDrawSpriteBatch extends SpriteBatch {
	public MapDrawSpriteBatch(ITexture pTexture, int pCapacity, VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pTexture, pCapacity, pVertexBufferObjectManager);
	}
}
