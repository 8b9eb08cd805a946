/*
 * Checks in the background whether the logged-in player has a network game waiting and, if so,
 * posts a notification. startBgRefreshGames returns without a request when no player is logged in;
 * otherwise refreshGames sends one asynchronous HTTP GET for the player's own active network
 * games. The response callback parses the returned list and notifies only when the list is
 * non-empty.
 */
package com.tellevan.strategylibrary.background;

import android.content.Context;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PredefMapsFragment;
import com.tellevan.strategylibrary.ServiceNetRefreshGames;

/**
 * Refreshes the logged player's network games in the background.
 */
public class RefreshGamesManager {

    public enum ERefreshMode {
        LIGHT_NOW
    }

    public static void startBgRefreshGames(ERefreshMode mode) {
        // only a logged player has network games
        if (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) == null)
            return;
        refreshGames(mode);
    }

    /** LIGHT_NOW lists the logged player's games waiting for a turn and notifies when there is one */
    static void refreshGames(ERefreshMode mode) {
        final Context context = ZTSApplication.getContext();
        // The query carries the app prefix, the player's global ID and the list type, so the
        // server returns only this player's active network games for this app.
        new ZTSHttp.httpGet(Defines.URL_GAME_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID(context)
                + "&type=" + PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE, pack -> {
            // A transport error or any result other than "OK" is logged and ends the callback
            // without a notification.
            if (pack.hasTechnicalError() || !ZTSPacket.cmpString(pack.result, "OK")) {
                Defines.loge("RefreshGamesManager", "refresh failed: " + pack.result + " " + pack.resultInternal);
                return;
            }
            // The result data is unzipped to JSON text and read as an array of strings; a null or
            // empty array shows nothing.
            String[] games = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), String[].class);
            if (games != null && games.length > 0)
                ServiceNetRefreshGames.showNotification(context, null);
        }).execute("");
    }
}
