package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.library.zts.Prefs;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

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

    /** without Google Play services the registration fails: no id is stored, so the next start tries again */
    public static void registerInBackground(Context context) {
        Defines.loge("Google", "registration failed: no Google Play services");
    }

    /** the server pushes a reminder to the player whose turn it is */
    public static void remindOtherPlayer(final Activity activity, String globalGameID) {
        new ZTSHttp.httpGet(Defines.URL_REMIND + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID() + "&game=" + Uri.encode(globalGameID), pack -> {
            if (Tools.handleNetTechnicalError(activity, pack))
                return;
            VisualPack.ArtDialog.showInfo(activity, ZTSPacket.cmpString(pack.result, "OK") ? Lang.getString(R.string.network_remind_sent) : Lang.getString(R.string.network_remind_fail, pack.result));
        }).execute("");
    }
}
