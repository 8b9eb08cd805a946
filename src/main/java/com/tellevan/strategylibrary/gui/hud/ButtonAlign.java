package com.tellevan.strategylibrary.gui.hud;

/**
 * Scale and padding of a HUD button and its content; a null value keeps the layout default.
 */
public class ButtonAlign {
	public String idString;
	public Float buttonScale;
	public Float contentScaleModifier;
	public Integer contentPadding;

	public ButtonAlign() {
	}

	public ButtonAlign(String idString, Float buttonScale, Float contentScaleModifier, Integer contentPadding) {
		this.idString = idString;
		this.buttonScale = buttonScale;
		this.contentScaleModifier = contentScaleModifier;
		this.contentPadding = contentPadding;
	}
}
