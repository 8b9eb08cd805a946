/*
 * Builds one main-menu notice from up to two gem sources that pay again: a stored video timestamp
 * while the ad provider can show a video, and a Facebook share older than one day. The states of
 * both sources are joined into a key and compared with the key stored in preferences, so the same
 * state is told only once and a change in either source shows the dialog again. Any exception is
 * logged and appended to the shared collector instead of reaching the caller.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.gems.GemSources;
import com.tellevan.strategylibrary.gems.GemSourcesVideoFragment;

/**
 * Tells the player at the main menu about gems waiting to be collected: a gem source used before
 * (video, Facebook share) that pays again. Each such time is told once.
 */
public class GemAvailableNotifManager {
    /**
     * Collects the text of each exception caught below; nothing here clears it.
     */
    public static ThrowedExceptions throwGemAvailManagerException = new ThrowedExceptions();
    static final String PREF_KEY_TOLD = "gem_avail_told";

    public static void showGemAvailableNotifs(final Activity activity, AccountDataHandler adh) {
        try {
            StringBuilder msg = new StringBuilder();
            StringBuilder told = new StringBuilder();
            String videoTs = Prefs.getString(activity, SettingsFragment.PREF_KEY_GEMSOURCE_VIDEO_TS, "");
            if (!videoTs.isEmpty() && GemSourcesVideoFragment.getIfVideoProviderCanProvideVideo(Defines.APP_AD_APPLOVIN_PRODUCT_KEY)) {
                msg.append(activity.getString(R.string.start_gems_available_video)).append('\n');
                told.append(videoTs);
            }
            Long lastShare = adh.getAccountData().rateTimeFacebook;
            // A share is due again after 86,400,000 ms (one day); a null or 0 time means no share
            // was recorded.
            if (lastShare != null && lastShare != 0L && System.currentTimeMillis() - lastShare > 1000L * 60L * 60L * 24L) {
                msg.append(activity.getString(R.string.start_gems_available_facebook));
                told.append('|').append(lastShare);
            }
            // Example: video timestamp 123 and share time 456 give the key 123|456; if that equals
            // the stored key, or neither source applies, nothing is shown.
            if (msg.length() == 0 || told.toString().equals(Prefs.getString(activity, PREF_KEY_TOLD, "")))
                return;
            // The key is stored before the dialog is built, so a failure while showing it still
            // counts this state as told.
            Prefs.setString(activity, PREF_KEY_TOLD, told.toString());
            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
            dialog.txtTitle.setText(R.string.start_gems_available_title);
            dialog.txtMsg.setText(msg.toString().trim());
            dialog.btCancel.setVisibility(View.GONE);
            dialog.btNeutral.setText(R.string.screens_menu_gems);
            dialog.btNeutral.setVisibility(View.VISIBLE);
            dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    activity.startActivity(new Intent(activity, GemSources.class));
                }
            });
            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            Defines.loge("GemAvailableNotif", e.toString());
            throwGemAvailManagerException.append(e.toString());
        }
    }
}
