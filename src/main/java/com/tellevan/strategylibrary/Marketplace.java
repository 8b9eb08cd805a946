/*
 * Wraps four HTTP GET calls to the market server, each tagged with project=APP_PREFIX and run
 * through ZTSHttp.httpGet. Each response comes back to the caller through a small listener
 * interface or a Runnable. Every callback first lets Tools.handleNetTechnicalError deal with
 * transport errors and stops if it reports one. The list and comments responses carry a zipped
 * JSON array in resultData, which Gson turns into MarketMap or Comment arrays. marketChatClick
 * sends a comment, then calls loadCommentsToTextView again so the shown list is refreshed.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;

/**
 * Market maps on the server: the maps on sale, download and comments.
 */
public class Marketplace {

    public interface OnMarketMapDownloadFinishedListener {
        void onMarketMapDownloadFinished();
    }

    public interface OnMarketMapsArrivedListener {
        void onMarketMapsArrived(MarketMap[] marketMaps);
    }

    /** A map on sale: its market id, its price in gems and the map */
    public static class MarketMap {
        /**
         * Boxed Integer, so Gson leaves it null when the JSON lacks the key.
         */
        public Integer mupID;
        public int gemCost;
        public MapIdent map;
    }

    static class Comment {
        /**
         * Field names must match the JSON keys that Gson reads.
         */
        String name;
        String text;
    }

    /** The maps on sale (resultData: zipped JSON array of {mupID, gemCost, map}) */
    public static void loadMarketMaps(final Activity activity, final OnMarketMapsArrivedListener listener) {
        new ZTSHttp.httpGet(Defines.URL_MARKET_MAP_LIST + "?project=" + Defines.APP_PREFIX, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                // Both a technical error and a non-OK result stop here without calling the
                // listener, so the caller gets no callback on failure.
                if (Tools.handleNetTechnicalError(activity, pack) || !ZTSPacket.cmpString(pack.result, "OK"))
                    return;
                // The parsed array goes straight to the listener; for an empty JSON body Gson
                // gives null.
                listener.onMarketMapsArrived(new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), MarketMap[].class));
            }
        }).execute("");
    }

    public static void marketMapDownload(final Activity activity, String mapKey, Integer mupID, String loggedPlayerGlobalID, int gemCost, final OnMarketMapDownloadFinishedListener listener) {
        // Only mapKey is URL-encoded; the id, user and gem values are concatenated as they are.
        new ZTSHttp.httpGet(Defines.URL_MARKET_MAP_DOWNLOAD + "?project=" + Defines.APP_PREFIX + "&mapkey=" + Uri.encode(mapKey)
                + "&mup=" + mupID + "&user=" + loggedPlayerGlobalID + "&gems=" + gemCost, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                if (Tools.handleNetTechnicalError(activity, pack))
                    return;
                // The listener runs only on OK. Any other result string is shown inside the
                // failure message, and the listener is not called.
                if (ZTSPacket.cmpString(pack.result, "OK"))
                    listener.onMarketMapDownloadFinished();
                else
                    VisualPack.ArtDialog.showInfo(activity, Lang.getString(R.string.server_market_download_fail, pack.result));
            }
        }).execute("");
    }

    /** The map's comments (resultData: zipped JSON array of {name, text}), one a line */
    public static void loadCommentsToTextView(final Activity activity, String mapKey, final TextView txComments, final Runnable onLoaded) {
        new ZTSHttp.httpGet(Defines.URL_MARKET_COMMENTS + "?project=" + Defines.APP_PREFIX + "&mapkey=" + Uri.encode(mapKey), new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                if (Tools.handleNetTechnicalError(activity, pack))
                    return;
                // This method has no OK check: the body is parsed whatever the result, and a null
                // array falls through to the no-comments text.
                Comment[] comments = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), Comment[].class);
                StringBuilder sb = new StringBuilder();
                if (comments != null)
                    for (Comment c : comments)
                        sb.append(sb.length() == 0 ? "" : "\n").append(c.name).append(": ").append(c.text);
                txComments.setText(sb.length() == 0 ? Lang.getString(R.string.server_market_no_comments) : sb.toString());
                // onLoaded runs only after a response without a technical error; on such an error
                // neither the text nor the callback changes.
                if (onLoaded != null)
                    onLoaded.run();
            }
        }).execute("");
    }

    /** Asks for a comment on the map, sends it and shows the comments again */
    public static void marketChatClick(final Activity activity, Integer mupID, final String mapKey, final TextView txComments) {
        // Null when no one is logged in; then only an information dialog shows.
        final String user = AccountDataHandler.getLoggedPlayerGlobalID();
        // Built up to "text=" so the trimmed message can be encoded and appended when it is sent.
        final String url = Defines.URL_MARKET_COMMENT_ADD + "?project=" + Defines.APP_PREFIX + "&mapkey=" + Uri.encode(mapKey) + "&mup=" + mupID + "&user=" + user + "&text=";
        // With no user a null layout is passed, since no input field is needed.
        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity, user == null ? null : R.layout.dialog_dialog_chat_global);
        if (user == null) {
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(R.string.account_logged_none);
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    artDialog.cancel();
                }
            });
            artDialog.show();
            return;
        }
        final EditText input = (EditText) artDialog.visibleLayout.findViewById(R.id.edMessage);
        artDialog.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
        artDialog.txtMsg.setVisibility(View.GONE);
        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String msg = input.getText().toString().trim();
                // Empty text, or text the profanity check rejects, keeps the dialog open for
                // editing.
                if (msg.isEmpty() || Defines.isProfaneTextAndWarn(activity, msg))
                    return;
                artDialog.cancel();
                new ZTSHttp.httpGet(url + Uri.encode(msg), new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                        // Reloads the comments without an onLoaded callback after any response
                        // that has no technical error.
                        if (!Tools.handleNetTechnicalError(activity, pack))
                            loadCommentsToTextView(activity, mapKey, txComments, null);
                    }
                }).execute("");
            }
        });
        artDialog.show();
    }
}
