package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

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

    static String h;

    /**
     * SHA-256 of this install's app: package name, version code and the installed APK file.
     */
    public static synchronized String getH() {
        if (h != null)
            return h;
        Context context = ZTSApplication.getContext();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            md.update((info.packageName + ":" + info.versionCode).getBytes(StandardCharsets.UTF_8));
            File apk = new File(context.getApplicationInfo().sourceDir);
            if (apk.isFile()) {
                try (InputStream in = new FileInputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    for (int n; (n = in.read(buffer)) > 0; )
                        md.update(buffer, 0, n);
                }
            }
            h = String.format("%064x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            throw new RuntimeException("cannot hash the app", e);
        }
        return h;
    }

    /**
     * The system's id of this device for the app; where the system has none, a random id made once
     * for this install.
     */
    public static String getDeviceID() {
        Context context = ZTSApplication.getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null) {
            id = Prefs.getString(context, "device_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                Prefs.setString(context, "device_id", id);
            }
        }
        return id;
    }
}
