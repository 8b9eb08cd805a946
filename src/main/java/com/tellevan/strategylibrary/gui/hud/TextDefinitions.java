/*
 * The list of a layout's text definitions.
 */
package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

public class TextDefinitions {
	public ArrayList<TextDefinition> textDefinitions = new ArrayList<TextDefinition>();
}
