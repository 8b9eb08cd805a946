/*
 * Holds the loading hints shared across the app, each a Hint that wraps one string resource ID, in
 * a mutable static list.
 */
package com.tellevan.strategylibrary.core;

import com.tellevan.strategylibrary.R;

import java.util.ArrayList;
import java.util.Arrays;

public class Defines {
    public static class Hint {
        public int textID;

        public Hint(int textID) {
            this.textID = textID;
        }
    }

    /** hints shown while loading */
    public static final ArrayList<Hint> hints = new ArrayList<>(Arrays.asList(
            new Hint(R.string.hint_1), new Hint(R.string.hint_2), new Hint(R.string.hint_3), new Hint(R.string.hint_4)));
}
