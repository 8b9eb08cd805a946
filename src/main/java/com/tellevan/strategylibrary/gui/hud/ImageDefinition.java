/*
 * One picture of a HUD layout, found by idString: its position, its scale (0 leaves the sprite
 * unscaled in HudLabel) and the holder whose texture is loaded on first use.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

public class ImageDefinition {
	public String idString;
	public float x;
	public float y;
	public float scale;
	public PreparedTextures.PreparedTextureHolder txHolder;

	public ImageDefinition(String idString, float x, float y, float scale, PreparedTextures.PreparedTextureHolder txHolder) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txHolder = txHolder;
	}
}
