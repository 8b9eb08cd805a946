// Replaces the maker's com.library.zts.ZTSRandomize (not served): the random helpers the app calls.
package com.library.zts;

import java.util.Random;

public class ZTSRandomize {

	private static final Random random = new Random();

	/** A random element of the array, or null for an empty or null array. */
	public static Object arrayGetRandom(Object[] array) {
		if (array == null || array.length == 0)
			return null;
		return array[random.nextInt(array.length)];
	}

	/** A random index from 0 to size-1. */
	public static int getRandomItemOfSize0Based(int size) {
		return random.nextInt(size);
	}
}
