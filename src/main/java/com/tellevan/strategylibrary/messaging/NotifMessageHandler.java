package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.view.View;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.VisualPack;

/**
 * Shows the queued notices of the account one at a time.
 */
public class NotifMessageHandler {

	/**
	 * Shows the next queued notice in a dialog and removes it from the queue. With onlyOfType set,
	 * a notice of another type goes back to the queue and stops the showing. Returns false when
	 * nothing was shown.
	 */
	public static boolean showNextMessage(final Activity activity, AccountDataHandler adh, boolean onlyOfType, NotifMessage.ENotifMessageType type) {
		AccountDataHandler.AccountData data = adh.getAccountData();
		if (!data.hasNotifMessageToShow()) return false;
		final NotifMessage msg = data.removeNotifMessage();
		if (onlyOfType && msg.type != type) {
			data.addNotifMessage(msg);
			return false;
		}
		adh.saveAccountData();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
				dialog.txtTitle.setText(msg.title);
				dialog.txtMsg.setText(msg.text);
				dialog.btCancel.setVisibility(View.GONE);
				dialog.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
		return true;
	}
}
