package com.tellevan.strategylibrary.account;

import android.app.Activity;

import com.library.zts.ZTSHttp;

/**
 * The logged player's badge (reliability) level from the server, checked against a game's
 * player filter.
 */
public class BadgeHandler {

    public static class ResponsePackPlayerStats extends ZTSHttp.ResponsePack {
        public String analyzedValue;
    }

    public interface OnBadgeInfoArrivedListener {
        void onBadgeInfoArrived(ResponsePackPlayerStats result);

        void onBadgeInfoFail(ZTSHttp.ResponsePack result);
    }

    public static void getBadgeInfoInBackground(OnBadgeInfoArrivedListener listener, boolean showProgress) {
        throw new UnsupportedOperationException("server");
    }

    public static void showBadgeInfoDialog(Activity activity) {
        throw new UnsupportedOperationException("server");
    }
}
