/*
 * Lets the logged player type a promo code in a dialog and redeem it on the promo server with an
 * HTTP GET carrying project, user and code. The reply becomes one info message. On "OK" the
 * unzipped result data is parsed as a Prize and collected into the account, "ALREADY_USED" and any
 * other result give fixed texts, and network errors give a failure text. Nothing is sent without a
 * logged player.
 */
package com.tellevan.strategylibrary.gems.gift;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Lang;

import java.net.URLEncoder;

/**
 * Promo codes and gifts, redeemed on the server.
 */
public class GiftPromoManager {

    /** a prize the server hands out: an EPrizeType name and its quantity */
    public static class Prize {
        /**
         * Must be the exact name of an EPrizeType constant, because collect passes it to valueOf,
         * which throws on any other text.
         */
        public String prize;
        public int quantity;

        /** gives the prize to the logged account; the text tells what was collected */
        public String collect() {
            // Credits the prize with DEVGIFT as the gem source.
            return Gifts.collectAndReturnMsg(null, Gifts.EPrizeType.valueOf(prize), quantity, GemIncome.EGemSources.DEVGIFT, true);
        }
    }

    public static Prize getPrize(ZTSHttp.ResponsePack pack) {
        // The result data is unzipped to text first, then read by Gson.
        return new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), Prize.class);
    }

    public static void promoClicking(final Activity activity) {
        final String user = AccountDataHandler.getLoggedPlayerGlobalID();
        // Without a logged player, an info dialog is shown and no request is sent.
        if (user == null) {
            VisualPack.ArtDialog.showInfo(activity, Lang.getString(R.string.account_logged_none));
            return;
        }
        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
        dialog.txtTitle.setText(R.string.promo_title);
        dialog.txtMsg.setText(R.string.promo_enter);
        final EditText edCode = new EditText(activity);
        edCode.setSingleLine();
        // The code field is injected into the dialog's own layout.
        dialog.llInject.addView(edCode);
        dialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request, so the answer arrives in a second dialog.
                dialog.cancel();
                // Spaces around the code are trimmed before it is logged and sent.
                String code = edCode.getText().toString().trim();
                Defines.logv("promo", "redeem " + code);
                // Only the code is URL-encoded, because it is free text from the player.
                new ZTSHttp.httpGet(Defines.URL_PROMO_CODE + "?project=" + Defines.APP_PREFIX + "&user=" + user + "&code=" + URLEncoder.encode(code),
                        new ZTSHttp.OnHttpFinishedListener() {
                            @Override
                            public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                                String msg;
                                // Technical errors are checked first, so a failed connection never
                                // reaches the result comparison.
                                if (pack.hasTechnicalError())
                                    msg = Lang.getString(R.string.account_fail_net);
                                else if (ZTSPacket.cmpString(pack.result, "OK"))
                                    msg = getPrize(pack).collect();
                                else if (ZTSPacket.cmpString(pack.result, "ALREADY_USED"))
                                    msg = Lang.getString(R.string.promo_used);
                                else
                                    msg = Lang.getString(R.string.promo_wrong);
                                VisualPack.ArtDialog.showInfo(activity, msg);
                            }
                        }).execute();
            }
        });
        dialog.show();
    }
}
