/* Stand-in for AndEngine's Text: keeps its model (the text and its measured size), draws nothing. */
package org.andengine.entity.text;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontUtils;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends Shape {
	private final Font mFont;
	private CharSequence mText;

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0, pVertexBufferObjectManager);
		this.mFont = pFont;
		this.setText(pText);
		this.setRotationCenter(this.mWidth * 0.5f, this.mHeight * 0.5f);
		this.setScaleCenter(this.mWidth * 0.5f, this.mHeight * 0.5f);
	}

	public CharSequence getText() {
		return this.mText;
	}

	/**
	 * Text of any length fits here, whereas AndEngine's Text throws OutOfCharactersException when
	 * the text outgrows the character capacity set at construction.
	 */
	public void setText(final CharSequence pText) {
		this.mText = pText;
		final String[] lines = pText.toString().split("\n", -1);
		float width = 0;
		for (final String line : lines) {
			width = Math.max(width, FontUtils.measureText(this.mFont, line));
		}
		this.setSize(width, lines.length * this.mFont.getLineHeight());
	}
}
