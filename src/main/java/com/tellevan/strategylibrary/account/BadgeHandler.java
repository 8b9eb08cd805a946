/*
 * Fetches the logged player's badge level with an HTTP GET and reports the outcome through a
 * two-method listener. showBadgeInfoDialog wraps this in a login check and turns either outcome
 * into an info dialog. The level is whatever the server returns in resultData, copied into
 * analyzedValue.
 */
package com.tellevan.strategylibrary.account;

import android.app.Activity;
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

/**
 * The logged player's badge (reliability) level from the server, checked against a game's
 * player filter.
 */
public class BadgeHandler {

    /**
     * A response pack with one extra field, analyzedValue, which carries the badge level.
     */
    public static class ResponsePackPlayerStats extends ZTSHttp.ResponsePack {
        public String analyzedValue;
    }

    public interface OnBadgeInfoArrivedListener {
        void onBadgeInfoArrived(ResponsePackPlayerStats result);

        void onBadgeInfoFail(ZTSHttp.ResponsePack result);
    }

    /** The reply's resultData is the level; a technical error or another result than OK fails */
    public static void getBadgeInfoInBackground(final OnBadgeInfoArrivedListener listener, boolean showProgress) {
        // When requested, the loading toast is shown before the request starts.
        if (showProgress)
            Toast.makeText(ZTSApplication.getContext(), Lang.getString(R.string.server_loading), Toast.LENGTH_SHORT).show();
        // The query carries the app prefix and the logged player's global id; execute("") starts
        // the request and the listener runs when it finishes.
        new ZTSHttp.httpGet(Defines.URL_BADGE_INFO + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID(),
                new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                        // A technical error or any result other than "OK" goes only to
                        // onBadgeInfoFail; no stats object is built.
                        if (pack.hasTechnicalError() || !ZTSPacket.cmpString(pack.result, "OK")) {
                            listener.onBadgeInfoFail(pack);
                            return;
                        }
                        // The reply's fields are copied into the subtype because the success
                        // callback takes a ResponsePackPlayerStats.
                        ResponsePackPlayerStats stats = new ResponsePackPlayerStats();
                        stats.result = pack.result;
                        stats.resultData = pack.resultData;
                        stats.resultInternal = pack.resultInternal;
                        stats.analyzedValue = pack.resultData;
                        listener.onBadgeInfoArrived(stats);
                    }
                }).execute("");
    }

    public static void showBadgeInfoDialog(final Activity activity) {
        // No request is sent when no player is logged in.
        if (AccountDataHandler.getLoggedPlayerGlobalID() == null) {
            VisualPack.ArtDialog.showInfo(activity, Lang.getString(R.string.account_logged_none));
            return;
        }
        getBadgeInfoInBackground(new OnBadgeInfoArrivedListener() {
            @Override
            public void onBadgeInfoArrived(ResponsePackPlayerStats result) {
                VisualPack.ArtDialog.showInfo(activity, Lang.getString(R.string.server_badge_info, result.analyzedValue));
            }

            @Override
            public void onBadgeInfoFail(ZTSHttp.ResponsePack result) {
                // When the technical-error handler does not deal with the reply, the server's
                // result text is added to the load error message.
                if (!Tools.handleNetTechnicalError(activity, result))
                    VisualPack.ArtDialog.showInfo(activity, Lang.getString(R.string.dialog_game_setup_player_filter_load_error) + " " + result.result);
            }
        }, true);
    }
}
