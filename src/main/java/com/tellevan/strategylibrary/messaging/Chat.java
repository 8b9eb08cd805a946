package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.GameSetupFragment;

/**
 * The chat of a network game (gameID) or the global chat (gameID null), read from and sent to
 * the chat server.
 */
public class Chat {

    public enum ETargetType {
        ALL_PLAYERS, ALL_ALLIES
    }

    public static void loadChatToTextView(Activity activity, String gameID, TextView txChat, GameSetupFragment.PlayersData players, boolean isGlobal, boolean showModeration) {
        throw new UnsupportedOperationException("network");
    }

    public static void loadChatToTextViewLocal(Activity activity, String gameID, TextView txChat, GameSetupFragment.PlayersData players, int defaultTextID, boolean isGlobal, boolean showModeration) {
        throw new UnsupportedOperationException("network");
    }

    public static void loadChatToListView(Activity activity, String gameID, ListView lvChat, GameSetupFragment.PlayersData players, boolean isGlobal, boolean showModeration) {
        throw new UnsupportedOperationException("network");
    }

    public static void sendChatMessage(Activity activity, String gameID, String msg, ETargetType target, TextView txChat, GameSetupFragment.PlayersData players, String loggedUser, boolean isGlobal, boolean showModeration) {
        throw new UnsupportedOperationException("network");
    }

    public static void sendChatMessageListBased(Activity activity, String gameID, String msg, ETargetType target, ListView lvChat, GameSetupFragment.PlayersData players, String loggedUser, boolean isGlobal, boolean showModeration) {
        throw new UnsupportedOperationException("network");
    }
}
