/*
 * Adds a friend on the server after a confirmation dialog. askAction asks the question, and on OK
 * addFriend sends the logged player's id, the URI-encoded name and a by-name flag, then reports
 * either success or that the player was not found.
 */
package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;
import android.net.Uri;

import com.library.zts.ZTSHttp;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Tools;

import static com.library.zts.ZTSPacket.cmpString;
import static com.library.zts.ZTSPacket.isStrEmpty;
import static com.library.zts.ZTSPacket.repStr;

/**
 * The friend list on the server and the friend action on a player's name.
 */
public class FriendsManager {

    // asks whether to befriend the named player; the answer goes to the server
    public static void askAction(final Activity activity, final String playerName, final boolean isByName) {
        // An empty name opens no dialog.
        if (isStrEmpty(playerName))
            return;
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
        dialog.txtMsg.setText(repStr(activity, R.string.setup_friend_add_ask, playerName));
        dialog.btOK.setOnClickListener(v -> {
            dialog.cancel();
            addFriend(activity, playerName, isByName);
        });
        dialog.show();
    }

    static void addFriend(final Activity activity, String playerName, boolean isByName) {
        String user = AccountDataHandler.getLoggedPlayerGlobalID();
        // Without a logged player an info dialog is shown and no request is made.
        if (user == null) {
            VisualPack.ArtDialog.showInfo(activity, activity.getString(R.string.account_logged_none));
            return;
        }
        // Uri.encode keeps names with spaces or '&' from breaking the query; the by-name flag is
        // sent as Y or N.
        new ZTSHttp.httpGet(Defines.URL_FRIEND_ADD + "?project=" + Defines.APP_PREFIX + "&user=" + user
                + "&name=" + Uri.encode(playerName) + "&byname=" + (isByName ? "Y" : "N"), pack -> {
            // Once technical errors have been handled, any result other than "OK" is reported as
            // player not found.
            if (!Tools.handleNetTechnicalError(activity, pack))
                VisualPack.ArtDialog.showInfo(activity, activity.getString(cmpString(pack.result, "OK") ? R.string.server_friends_updated : R.string.server_player_not_found));
        }).execute("");
    }
}
