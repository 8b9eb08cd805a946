/* Stand-in for AndEngine's TMXProperties: keeps its model (a list of properties), draws nothing. */
package org.andengine.extension.tmx;

import java.util.ArrayList;

public class TMXProperties<T extends TMXProperty> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public boolean containsTMXProperty(final String pName, final String pValue) {
		for (final T property : this) {
			if (property.getName().equals(pName) && property.getValue().equals(pValue)) {
				return true;
			}
		}
		return false;
	}

	/** The value of the first property with the name, or null. */
	public String getTMXPropertyValue(final String pName) {
		for (final T property : this) {
			if (property.getName().equals(pName)) {
				return property.getValue();
			}
		}
		return null;
	}
}
