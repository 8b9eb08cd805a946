package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

import org.andengine.opengl.texture.region.ITiledTextureRegion;

/**
 * Where a HUD button goes and what it shows. A button with an over texture draws the empty
 * button as background and its texture on top; otherwise it draws its texture itself.
 */
public class ButtonDefinition {
	public String idString;
	public float x;
	public float y;
	public boolean hasBackground;
	public ITiledTextureRegion loadedTexture;
	public PreparedTextures.PreparedTextureHolder loadedTextureHolder;
	public ButtonAlign align;

	public ButtonDefinition(String idString, float x, float y, ITiledTextureRegion texture) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.hasBackground = true;
		this.loadedTexture = texture;
	}

	public ButtonDefinition(String idString, float x, float y, PreparedTextures.PreparedTextureHolder holder) {
		this(idString, x, y, false, holder, null);
	}

	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder holder) {
		this(idString, x, y, hasBackground, holder, null);
	}

	/**
	 * With hasBackground the texture is the whole button; without, it is shown over the empty
	 * button. The holder must be loaded already (LayoutManager.getTx loads it).
	 */
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder holder, ButtonAlign align) {
		this(idString, x, y, holder.getTextureAndLoadIfNecessary(null, null));
		this.hasBackground = hasBackground;
		this.loadedTextureHolder = holder;
		this.align = align;
	}

	public boolean hasButtonScale() {
		return align != null && align.buttonScale != null;
	}

	public float getButtonScale() {
		return align.buttonScale;
	}

	public boolean hasContentScale() {
		return align != null && align.contentScaleModifier != null;
	}

	public float getContentScale() {
		return align.contentScaleModifier;
	}

	public boolean hasContentPadding() {
		return align != null && align.contentPadding != null;
	}

	public int getContentPadding() {
		return align.contentPadding;
	}
}
