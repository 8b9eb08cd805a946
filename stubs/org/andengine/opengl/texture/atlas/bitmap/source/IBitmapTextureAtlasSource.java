/* Stand-in for AndEngine's IBitmapTextureAtlasSource: a source whose pixels come from a Bitmap; keeps its model, draws nothing. */
package org.andengine.opengl.texture.atlas.bitmap.source;

import android.graphics.Bitmap;

import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

public interface IBitmapTextureAtlasSource extends ITextureAtlasSource {
	@Override
	IBitmapTextureAtlasSource deepCopy();

	Bitmap onLoadBitmap(Bitmap.Config pBitmapConfig);
}
