/*
 * Position, scale and colour of one text of a HUD layout, found by idString; HudLabel and
 * SpotTextManager apply it to Text entities.
 */
package com.tellevan.strategylibrary.gui.hud;

public class TextDefinition {
	public String idString;
	public float x;
	public float y;
	public float scale;
	/** An android.graphics.Color value. */
	public int color;

	public TextDefinition(String idString, float x, float y, float scale, int color) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.color = color;
	}
}
