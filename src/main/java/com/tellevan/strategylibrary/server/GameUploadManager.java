/*
 * Talks to the game server and supplies identity values for it. netGameUploadPrecheck sends one
 * GET with the player, mode, game id, version and friends-only flag, maps the server's text answer
 * to an EResult and hands it to the listener, showing a dialog on a non-OK answer when asked. getH
 * computes a SHA-256 of the installed app once and caches it in a static field; getDeviceID
 * returns the system's Android id or a stored random UUID.
 */
package com.tellevan.strategylibrary.server;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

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
        OK, REFUSED, VERSION_DIFF_DO_REFRESH
    }

    public interface OnPrecheckArrivedListener {
        void onPrecheckArrived(EResult result);
    }

    /**
     * Asks the server whether the logged player may create a game, or join globalGameID as it was at gameVersion
     * (the hash of its data). A refusal is shown when showDialogs; a technical error reaches no listener.
     */
    public static void netGameUploadPrecheck(final Activity activity, String globalGameID, EMode mode, int gameVersion, boolean isOnlyFriends, final boolean showDialogs, final OnPrecheckArrivedListener listener) {
        // mode is sent by its enum name (CREATE or JOIN), a null game id as an empty value and the
        // friends flag as Y or N; only the game id is URL-encoded.
        new ZTSHttp.httpGet(Defines.URL_GAME_UPLOAD_PRECHECK + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID()
                + "&mode=" + mode + "&game=" + (globalGameID == null ? "" : Uri.encode(globalGameID)) + "&version=" + gameVersion + "&friendsonly=" + (isOnlyFriends ? "Y" : "N"),
                new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                        // With showDialogs the shared error handler deals with a technical
                        // failure, otherwise it is dropped without a message; either way the
                        // listener is not called.
                        if (showDialogs ? Tools.handleNetTechnicalError(activity, pack) : pack.hasTechnicalError())
                            return;
                        // Only the exact answers OK and VERSION_DIFF have their own results; any
                        // other text counts as REFUSED and is quoted in the failure dialog.
                        EResult result = ZTSPacket.cmpString(pack.result, "OK") ? EResult.OK
                                : ZTSPacket.cmpString(pack.result, "VERSION_DIFF") ? EResult.VERSION_DIFF_DO_REFRESH : EResult.REFUSED;
                        Defines.logv("GameUploadManager", "precheck " + pack.result);
                        if (result != EResult.OK && showDialogs)
                            VisualPack.ArtDialog.showInfo(activity, result == EResult.VERSION_DIFF_DO_REFRESH ? Lang.getString(R.string.dialog_game_setup_launch_cannot_save_refresh)
                                    : Lang.getString(R.string.network_precheck_fail, pack.result));
                        // Reached for each of the three results, so listener must not be null.
                        listener.onPrecheckArrived(result);
                    }
                }).execute("");
    }

    static String h;

    /**
     * SHA-256 of this install's app: package name, version code and the installed APK file.
     */
    public static synchronized String getH() {
        // Being synchronized, the first computation happens once; later calls return the cached
        // string.
        if (h != null)
            return h;
        Context context = ZTSApplication.getContext();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            md.update((info.packageName + ":" + info.versionCode).getBytes(StandardCharsets.UTF_8));
            File apk = new File(context.getApplicationInfo().sourceDir);
            // Without an APK file at sourceDir the hash covers only the package name and version
            // code.
            if (apk.isFile()) {
                try (InputStream in = new FileInputStream(apk)) {
                    byte[] buffer = new byte[65536];
                    // read returns -1 at the end of the file, which ends the loop.
                    for (int n; (n = in.read(buffer)) > 0; )
                        md.update(buffer, 0, n);
                }
            }
            // BigInteger(1, ...) reads the 32 digest bytes as a positive number, and %064x pads
            // with leading zeros so the result is always 64 hex characters.
            h = String.format("%064x", new BigInteger(1, md.digest()));
        } catch (Exception e) {
            // Any failure, such as an unknown package or a read error, reaches the caller as an
            // unchecked exception and leaves h null for a later retry.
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
        // The fallback id is kept in preferences under device_id, so later calls return the same
        // one.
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
