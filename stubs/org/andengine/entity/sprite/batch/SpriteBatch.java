/* Stand-in for AndEngine's SpriteBatch: keeps its model (an entity bound to one texture), draws nothing. */
package org.andengine.entity.sprite.batch;

import org.andengine.entity.Entity;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class SpriteBatch extends Entity {
	protected final ITexture mTexture;
	protected final int mCapacity;

	public SpriteBatch(final ITexture pTexture, final int pCapacity, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this.mTexture = pTexture;
		this.mCapacity = pCapacity;
	}
}
