/*
 * Posts the network games notification on the "net_games" channel; tapping it opens SplashScreen
 * with "isnetworkmode" set and dismisses the notification. The service part only returns null from
 * onBind, so it cannot be bound.
 */
package com.tellevan.strategylibrary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service of the network games' background refresh, and its "your turn" notification,
 * which opens the app in network mode.
 */
public class ServiceNetRefreshGames extends Service {
    public static final String CHANNEL_ID = "net_games";
    /**
     * A fixed id, so each new notification replaces the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;

    public static void showNotification(Context context, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel that already exists does nothing harmful, so this runs on every call.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.screens_notif_channel), NotificationManager.IMPORTANCE_DEFAULT));
        Intent intent = new Intent(context, SplashScreen.class);
        intent.putExtra("isnetworkmode", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates its extras
        // each time.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(context.getString(R.string.screens_notif_title))
                .setContentText(text != null ? text : context.getString(R.string.screens_notif_your_turn))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        // A null text falls back to the stock your-turn string in the builder above.
        manager.notify(NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
