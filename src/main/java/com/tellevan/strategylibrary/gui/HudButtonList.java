package com.tellevan.strategylibrary.gui;

import java.util.ArrayList;

/**
 * HUD buttons shown and hidden together, like the buttons of the "more" menu.
 */
public class HudButtonList {
	final ArrayList<HudButton> buttons = new ArrayList<HudButton>();

	public void add(HudButton button) {
		buttons.add(button);
	}

	public void hideAll() {
		for (HudButton b : buttons) b.setVisible(false);
	}

	/** Hides all buttons when any is shown, else shows all. */
	public void invertVisible() {
		boolean anyVisible = false;
		for (HudButton b : buttons) anyVisible |= b.isVisible();
		for (HudButton b : buttons) b.setVisible(!anyVisible);
	}
}
