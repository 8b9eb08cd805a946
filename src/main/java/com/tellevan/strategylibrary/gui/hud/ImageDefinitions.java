/*
 * The list of a layout's image definitions.
 */
package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

public class ImageDefinitions {
	public ArrayList<ImageDefinition> imageDefinitions = new ArrayList<ImageDefinition>();
}
