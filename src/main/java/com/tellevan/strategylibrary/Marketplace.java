package com.tellevan.strategylibrary;

import android.app.Activity;
import android.widget.TextView;

/**
 * Market maps on the server: download and comments.
 */
public class Marketplace {

    public interface OnMarketMapDownloadFinishedListener {
        void onMarketMapDownloadFinished();
    }

    public static void marketMapDownload(Activity activity, String mapKey, Integer mupID, String loggedPlayerGlobalID, int gemCost, OnMarketMapDownloadFinishedListener listener) {
        throw new UnsupportedOperationException("server");
    }

    public static void loadCommentsToTextView(Activity activity, String mapKey, TextView txComments, Runnable onLoaded) {
        throw new UnsupportedOperationException("server");
    }

    public static void marketChatClick(Activity activity, Integer mupID, String mapKey, TextView txComments) {
        throw new UnsupportedOperationException("server");
    }
}
