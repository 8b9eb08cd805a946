/*
 * Lists the players the logged player invited, each with a prize and a collect button. onCreate
 * sets the hint, and only when a player is logged in does refresh() download the list. The list
 * arrives as zipped JSON in resultData and is parsed with Gson into Invite objects that become
 * rows. Each collect button calls the collect URL for that invite and shows the text the returned
 * prize yields.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.gems.gift.GiftPromoManager;

/**
 * The friends the player invited and the prizes for them.
 */
public class InviteListActivity extends FragmentActivityLocalized {

    /**
     * Gson fills these fields by name from the downloaded JSON; the prize and quantity fields come
     * from Prize.
     */
    static class Invite extends GiftPromoManager.Prize {
        String userid, name;
        boolean collected;
    }

    LinearLayout llInvites;
    String user;

    public static void startInviteListActivity(Activity activity) {
        activity.startActivity(new Intent(activity, InviteListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invite_list);
        llInvites = (LinearLayout) findViewById(R.id.llInvites);
        findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Kept for the list and collect URLs; while it is null refresh() is never called.
        user = AccountDataHandler.getLoggedPlayerGlobalID();
        String name = AccountDataHandler.getLoggedPlayerName();
        ((TextView) findViewById(R.id.txInviteHint)).setText(user == null ? Lang.getString(R.string.account_logged_none)
                : ZTSPacket.repStr(this, R.string.invite_hint, name));
        if (user != null)
            refresh();
    }

    void refresh() {
        new ZTSHttp.httpGet(Defines.URL_INVITE_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + user, new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                // The reply can arrive after the activity is finishing; it is ignored then.
                if (isFinishing())
                    return;
                // The rows are cleared before the error check, so a failed reload leaves only the
                // error text.
                llInvites.removeAllViews();
                if (pack.hasTechnicalError() || !ZTSPacket.cmpString(pack.result, "OK")) {
                    addText(Lang.getString(R.string.account_fail_net));
                    return;
                }
                Invite[] invites = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), Invite[].class);
                // An empty array shows the no-invites text, and the loop below then adds nothing.
                if (invites.length == 0)
                    addText(Lang.getString(R.string.invite_none));
                for (Invite invite : invites)
                    addRow(invite);
            }
        }).execute();
    }

    void addText(String text) {
        TextView tx = new TextView(this);
        tx.setText(text);
        llInvites.addView(tx);
    }

    void addRow(final Invite invite) {
        LinearLayout row = new LinearLayout(this);
        ImageView img = new ImageView(this);
        // Enum.valueOf throws IllegalArgumentException when the prize text is not an EPrizeType
        // constant name.
        Gifts.EPrizeType type = Gifts.EPrizeType.valueOf(invite.prize);
        img.setImageResource(Gifts.getProperDrawable(type, invite.quantity));
        row.addView(img);
        TextView tx = new TextView(this);
        tx.setText(invite.name + ": " + invite.quantity + " " + Gifts.getPrizeNiceName(type));
        row.addView(tx, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        final Button bt = new Button(this);
        bt.setText(R.string.invite_collect);
        // An invite that is already collected gets a disabled button.
        bt.setEnabled(!invite.collected);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request, so a second tap cannot send another collect while
                // the first is pending.
                bt.setEnabled(false);
                new ZTSHttp.httpGet(Defines.URL_INVITE_COLLECT + "?project=" + Defines.APP_PREFIX + "&user=" + user + "&invited=" + invite.userid,
                        new ZTSHttp.OnHttpFinishedListener() {
                            @Override
                            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                                if (pack.hasTechnicalError() || !ZTSPacket.cmpString(pack.result, "OK")) {
                                    VisualPack.ArtDialog.showInfo(InviteListActivity.this, Lang.getString(R.string.account_fail_net));
                                    // Re-enabled only after a technical error, which allows a
                                    // retry; a refusal from the server keeps it disabled.
                                    bt.setEnabled(pack.hasTechnicalError());
                                    return;
                                }
                                // The prize is built from the reply, and the string returned by
                                // collect() is the text shown.
                                VisualPack.ArtDialog.showInfo(InviteListActivity.this, GiftPromoManager.getPrize(pack).collect());
                            }
                        }).execute();
            }
        });
        row.addView(bt);
        llInvites.addView(row);
    }
}
