package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.provider.Settings;

import com.library.zts.ZTSApplication;

/**
 * Uploads network games to the game server, with the precheck before creating or joining one.
 */
public class GameUploadManager {

    public enum EMode {
        CREATE, JOIN
    }

    public enum EResult {
        OK
    }

    public interface OnPrecheckArrivedListener {
        void onPrecheckArrived(EResult result);
    }

    public static void netGameUploadPrecheck(Activity activity, String globalGameID, EMode mode, int gameVersion, boolean isOnlyFriends, boolean showDialogs, OnPrecheckArrivedListener listener) {
        throw new UnsupportedOperationException("network");
    }

    public static String getH() {
        throw new UnsupportedOperationException("server");
    }

    public static String getDeviceID() {
        return Settings.Secure.getString(ZTSApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
