package com.tellevan.strategylibrary.messaging;

import android.app.Activity;

import com.tellevan.strategylibrary.AccountDataHandler;

/**
 * Tells the player at the main menu about gems waiting to be collected.
 */
public class GemAvailableNotifManager {
    public static ThrowedExceptions throwGemAvailManagerException = new ThrowedExceptions();

    public static void showGemAvailableNotifs(Activity activity, AccountDataHandler adh) {
        throw new UnsupportedOperationException("start");
    }
}
