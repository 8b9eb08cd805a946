/*
 * Holds a HUD layout's button list together with shared defaults: the alignment used by buttons
 * that have none, the start, spacing and fade of spell buttons, and the empty and selected-empty
 * button textures.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures;

import java.util.ArrayList;

public class ButtonDefinitions {
	public ArrayList<ButtonDefinition> buttonDefinitions = new ArrayList<ButtonDefinition>();
	/** Defaults for buttons without their own ButtonAlign. */
	public ButtonAlign buttonAlign = new ButtonAlign();
	public int spellButtonStartPx;
	public int spellButtonDistPx;
	public float spellButtonFade;
	public PreparedTextures.PreparedTextureHolder emptyButton;
	public PreparedTextures.PreparedTextureHolder emptySelectedButton;

	public int getSpellButtonStartPx() {
		return spellButtonStartPx;
	}
}
