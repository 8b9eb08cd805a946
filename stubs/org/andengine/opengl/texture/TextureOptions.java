/* Stand-in for AndEngine's TextureOptions: keeps its model, draws nothing. */
package org.andengine.opengl.texture;

/**
 * Two flags replace AndEngine's GL filter and wrap settings.
 */
public class TextureOptions {
	public static final TextureOptions DEFAULT = new TextureOptions(false, false);
	public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions(true, true);

	public final boolean mBilinear;
	public final boolean mPreMultiplyAlpha;

	public TextureOptions(final boolean pBilinear, final boolean pPreMultiplyAlpha) {
		this.mBilinear = pBilinear;
		this.mPreMultiplyAlpha = pPreMultiplyAlpha;
	}
}
