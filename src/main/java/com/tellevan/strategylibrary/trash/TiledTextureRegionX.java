/*
 * Holds one tiled texture region, fixed at construction.
 */
package com.tellevan.strategylibrary.trash;

import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * Wraps a tiled texture region.
 */
public class TiledTextureRegionX {
	public final TiledTextureRegion region;

	public TiledTextureRegionX(TiledTextureRegion region) {
		this.region = region;
	}
}
