/* Stand-in for AndEngine's ITextureAtlasSource: a source of pixels placed in a texture atlas; keeps its model, draws nothing. */
package org.andengine.opengl.texture.atlas.source;

public interface ITextureAtlasSource {
	void setTextureX(int pTextureX);

	void setTextureY(int pTextureY);

	int getTextureWidth();

	int getTextureHeight();

	ITextureAtlasSource deepCopy();
}
