package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;

import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;

import static com.library.zts.ZTSPacket.isStrEmpty;
import static com.library.zts.ZTSPacket.repStr;

/**
 * The friend list on the server and the friend action on a player's name.
 */
public class FriendsManager {

    // asks whether to befriend the named player; the answer goes to the server
    public static void askAction(final Activity activity, final String playerName, final boolean isByName) {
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

    static void addFriend(Activity activity, String playerName, boolean isByName) {
        throw new UnsupportedOperationException("server");
    }
}
