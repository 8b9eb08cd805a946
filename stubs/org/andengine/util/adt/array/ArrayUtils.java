/* Stand-in for AndEngine's ArrayUtils: keeps its model, draws nothing. */
package org.andengine.util.adt.array;

public final class ArrayUtils {
	private ArrayUtils() {
	}

	public static boolean contains(final int[] pItems, final int pItem) {
		for (final int item : pItems) {
			if (item == pItem) {
				return true;
			}
		}
		return false;
	}
}
