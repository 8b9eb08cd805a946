/* Stand-in for AndEngine's FontUtils: keeps its model, draws nothing. */
package org.andengine.opengl.font;

public class FontUtils {
	public static float measureText(final Font pFont, final CharSequence pText) {
		return pFont.mPaint.measureText(pText, 0, pText.length());
	}
}
