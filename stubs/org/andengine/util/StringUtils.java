/* Stand-in for AndEngine's StringUtils: keeps its model, draws nothing. */
package org.andengine.util;

import java.util.ArrayList;

public final class StringUtils {
	private StringUtils() {
	}

	/** Splits at each occurrence of the character; empty parts are kept. */
	public static String[] split(final String pString, final char pCharacter) {
		final ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = pString.indexOf(pCharacter, start)) >= 0) {
			parts.add(pString.substring(start, index));
			start = index + 1;
		}
		parts.add(pString.substring(start));
		return parts.toArray(new String[parts.size()]);
	}
}
