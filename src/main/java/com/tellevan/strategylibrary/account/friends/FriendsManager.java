package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;

/**
 * The friend list on the server and the friend action on a player's name.
 */
public class FriendsManager {

    public static void askAction(Activity activity, String playerName, boolean isByName) {
        throw new UnsupportedOperationException("server");
    }
}
