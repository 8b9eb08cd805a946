/*
 * Reads and posts chat messages with HTTP GET requests to the chat server and shows them in a
 * TextView or a ListView. load requests the list for a key (the game ID, or one shared key for the
 * global chat), unzips and parses an OK reply into Message objects and turns them into display
 * lines plus a matching list of sender ids. The send methods post a message and then reload the
 * matching view, so it shows the new line. loadedTexts holds the last text put into a TextView per
 * key, for loadChatToTextViewLocal to show without a request.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameSetupFragment;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat of a network game (gameID) or the global chat (gameID null), read from and sent to
 * the chat server.
 */
public class Chat {

    /**
     * Sent as the enum name; load compares a message's target with the ALL_ALLIES name.
     */
    public enum ETargetType {
        ALL_PLAYERS, ALL_ALLIES
    }

    /**
     * Filled by Gson from the server's JSON reply.
     */
    static class Message {
        String userid, name, target, msg;
    }

    /**
     * lines and senders have the same length and index, one entry per shown message.
     */
    interface OnChatLoaded {
        void onChatLoaded(ArrayList<String> lines, ArrayList<String> senders);
    }

    /** the chat text last loaded per game, for the local views */
    static final HashMap<String, String> loadedTexts = new HashMap<String, String>();

    static String key(String gameID, boolean isGlobal) {
        // The global chat and any call without a game ID share one key; a game chat is keyed by
        // its ID, so "g42" stays "g42".
        return isGlobal || gameID == null ? "" : gameID;
    }

    /** messages to allies are listed only to the sender's allies; moderators see the sender ids */
    static void load(final Activity activity, String gameID, final GameSetupFragment.PlayersData players, boolean isGlobal, final boolean showModeration, final OnChatLoaded listener) {
        new ZTSHttp.httpGet(Defines.URL_CHAT_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + AccountDataHandler.getLoggedPlayerGlobalID() + "&game=" + Uri.encode(key(gameID, isGlobal)), pack -> {
            // On a technical error or a closed activity the listener is never called, so the view
            // keeps its old content.
            if (Tools.handleNetTechnicalError(activity, pack) || !Tools.isActivityAlive(activity))
                return;
            // A reply other than OK leaves messages null, and the listener still gets called with
            // empty lists.
            Message[] messages = ZTSPacket.cmpString(pack.result, "OK") ? new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), Message[].class) : null;
            String logged = AccountDataHandler.getLoggedPlayerGlobalID();
            ArrayList<String> lines = new ArrayList<String>();
            ArrayList<String> senders = new ArrayList<String>();
            if (messages != null)
                for (Message m : messages) {
                    // Ally-only messages are dropped unless the logged player shares a team with
                    // the sender; a message with any other target is shown to all.
                    boolean toAllies = ETargetType.ALL_ALLIES.name().equals(m.target);
                    if (toAllies && !players.isPlayerInTeamWithPlayer(logged, m.userid))
                        continue;
                    // A message "hi" from p1 with id 17 becomes "p1: hi", or "[17] p1: hi" in
                    // moderation mode, with the allies note after the name for an ally-only
                    // message.
                    lines.add((showModeration ? "[" + m.userid + "] " : "") + m.name + (toAllies ? " (" + Lang.getString(R.string.dialog_game_setup_chat_new_to_allies) + ")" : "") + ": " + m.msg);
                    // Added only for shown messages, so a list position finds its sender.
                    senders.add(m.userid);
                }
            listener.onChatLoaded(lines, senders);
        }).execute("");
    }

    public static void loadChatToTextView(Activity activity, final String gameID, final TextView txChat, GameSetupFragment.PlayersData players, final boolean isGlobal, boolean showModeration) {
        load(activity, gameID, players, isGlobal, showModeration, (lines, senders) -> {
            // The joined text is cached even when empty; the local view treats an empty text as
            // none and shows its default.
            loadedTexts.put(key(gameID, isGlobal), String.join("\n", lines));
            if (lines.isEmpty())
                txChat.setText(R.string.dialog_game_setup_chat_default_text2);
            else
                txChat.setText(String.join("\n", lines));
        });
    }

    public static void loadChatToTextViewLocal(Activity activity, String gameID, TextView txChat, GameSetupFragment.PlayersData players, int defaultTextID, boolean isGlobal, boolean showModeration) {
        // No request here: a key never loaded into a TextView shows defaultTextID.
        String text = loadedTexts.get(key(gameID, isGlobal));
        if (ZTSPacket.isStrEmpty(text))
            txChat.setText(defaultTextID);
        else
            txChat.setText(text);
    }

    public static void loadChatToListView(final Activity activity, String gameID, final ListView lvChat, GameSetupFragment.PlayersData players, boolean isGlobal, final boolean showModeration) {
        load(activity, gameID, players, isGlobal, showModeration, (lines, senders) -> {
            // A new adapter replaces the old one on each load.
            lvChat.setAdapter(new ArrayAdapter<String>(activity, R.layout.list_item, lines));
            // in moderation mode a tap on a message offers to ban or unban its sender
            lvChat.setOnItemClickListener(!showModeration ? null : (parent, view, position, id) -> askBanOrUnban(activity, senders.get(position)));
        });
    }

    /**
     * The sender id is passed on as an Integer, so it must be numeric.
     */
    static void askBanOrUnban(final Activity activity, final String userid) {
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
        dialog.txtMsg.setText(Lang.getString(R.string.network_chat_ban_or_unban, userid));
        dialog.btOK.setText(R.string.network_chat_ban);
        dialog.btOK.setOnClickListener(v -> {
            dialog.cancel();
            // true asks for a ban; the neutral button below passes false for an unban.
            AccountFragment.netUserBanUnban(new AccountDataHandler(activity), activity, Integer.valueOf(userid), true);
        });
        dialog.btNeutral.setText(R.string.network_chat_unban);
        dialog.btNeutral.setVisibility(View.VISIBLE);
        dialog.btNeutral.setOnClickListener(v -> {
            dialog.cancel();
            AccountFragment.netUserBanUnban(new AccountDataHandler(activity), activity, Integer.valueOf(userid), false);
        });
        dialog.show();
    }

    static void send(final Activity activity, String gameID, String msg, ETargetType target, String loggedUser, boolean isGlobal, final Runnable onSent) {
        // Empty or whitespace-only messages send nothing; others are sent trimmed.
        if (ZTSPacket.isStrEmpty(msg) || msg.trim().isEmpty())
            return;
        new ZTSHttp.httpGet(Defines.URL_CHAT_SEND + "?project=" + Defines.APP_PREFIX + "&user=" + loggedUser + "&game=" + Uri.encode(key(gameID, isGlobal))
                + "&target=" + target + "&msg=" + Uri.encode(msg.trim()), pack -> {
            if (Tools.handleNetTechnicalError(activity, pack) || !Tools.isActivityAlive(activity))
                return;
            // A refused send shows a toast, yet onSent still runs, so the view reloads anyway.
            if (!ZTSPacket.cmpString(pack.result, "OK"))
                Toast.makeText(activity, Lang.getString(R.string.network_chat_send_fail, pack.result), Toast.LENGTH_SHORT).show();
            onSent.run();
        }).execute("");
    }

    public static void sendChatMessage(final Activity activity, final String gameID, String msg, ETargetType target, final TextView txChat, final GameSetupFragment.PlayersData players, String loggedUser, final boolean isGlobal, final boolean showModeration) {
        // Reloads the TextView after the send, with the same key and moderation setting.
        send(activity, gameID, msg, target, loggedUser, isGlobal, () -> loadChatToTextView(activity, gameID, txChat, players, isGlobal, showModeration));
    }

    public static void sendChatMessageListBased(final Activity activity, final String gameID, String msg, ETargetType target, final ListView lvChat, final GameSetupFragment.PlayersData players, String loggedUser, final boolean isGlobal, final boolean showModeration) {
        // Same as sendChatMessage but reloads the ListView, which also resets its tap handler.
        send(activity, gameID, msg, target, loggedUser, isGlobal, () -> loadChatToListView(activity, gameID, lvChat, players, isGlobal, showModeration));
    }
}
