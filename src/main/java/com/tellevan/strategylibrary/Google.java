package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.library.zts.Prefs;

/**
 * Google Play services: the check, the cloud-messaging registration and the remind push.
 */
public class Google {
    public static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    public static final String PREF_KEY_GCM_REG_ID = "gcm_reg_id";

    public static boolean checkPlayServices(Activity activity) {
        try {
            activity.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getRegistrationId(Context context) {
        return Prefs.getString(context, PREF_KEY_GCM_REG_ID, "");
    }

    public static void registerInBackground(Context context) {
        throw new UnsupportedOperationException("network");
    }

    public static void remindOtherPlayer(Activity activity, String globalGameID) {
        throw new UnsupportedOperationException("network");
    }
}
