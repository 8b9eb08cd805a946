/*
 * Listens for screen-on and screen-off broadcasts registered on an activity. Only screen-off acts:
 * it pauses MusicManager and then runs the optional callback.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Pauses the music when the screen goes off (the screen's onResume starts it again).
 */
public class ReceiverScreenONOFF extends BroadcastReceiver {
    final Runnable onScreenOff;

    ReceiverScreenONOFF(Runnable onScreenOff) {
        this.onScreenOff = onScreenOff;
    }

    public static BroadcastReceiver initReceiver(Activity activity, Runnable onScreenOff) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        ReceiverScreenONOFF receiver = new ReceiverScreenONOFF(onScreenOff);
        // The caller must keep the returned receiver to unregister it from the same activity.
        activity.registerReceiver(receiver, filter);
        return receiver;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Screen-on broadcasts arrive too but are ignored.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            MusicManager.pause();
            if (onScreenOff != null)
                onScreenOff.run();
        }
    }
}
