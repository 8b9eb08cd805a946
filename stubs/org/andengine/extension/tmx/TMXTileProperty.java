/* Stand-in for AndEngine's TMXTileProperty: keeps its model (a property of a tileset tile), draws nothing. */
package org.andengine.extension.tmx;

public class TMXTileProperty extends TMXProperty {
	public TMXTileProperty(final String pName, final String pValue) {
		super(pName, pValue);
	}
}
