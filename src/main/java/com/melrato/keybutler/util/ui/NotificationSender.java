/*
 * Posts and removes status-bar notifications described by a Data bundle. send builds a
 * PendingIntent and a notification from the Data fields and posts them under notificationId.
 * cancel removes the notification posted under the same id.
 */
package com.melrato.keybutler.util.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.melrato.ble.lime.R;

public class NotificationSender {

    /**
     * Private constructor, since only the static methods are used.
     */
    private NotificationSender() {
    }

    public static void send(Data data) {
        NotificationManager manager = (NotificationManager) data.context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // notificationId also serves as the request code, so each id keeps its own pending intent.
        // FLAG_UPDATE_CURRENT makes a later send with the same id replace that intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(data.context, data.notificationId,
                data.intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(data.context)
                .setContentTitle(data.mainText)
                .setContentText(data.subText)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        // Default sound is added only when makeSound is set; setAutoCancel above removes the
        // notification when it is tapped.
        if (data.makeSound) {
            builder.setDefaults(Notification.DEFAULT_SOUND);
        }
        Notification notif = builder.build();
        // FLAG_NO_CLEAR keeps the notification through a clear-all. It is set on the built
        // Notification's flags, after build.
        if (!data.cancellable) {
            notif.flags |= Notification.FLAG_NO_CLEAR;
        }

        manager.notify(data.notificationId, notif);
    }

    public static void cancel(Context c, int notificationID) {
        NotificationManager manager = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationID);
    }

    /**
     * Mutable fields filled by the caller; context, intent and the texts must be set before send.
     * notificationId defaults to 0 and cancellable to false, so notifications resist clear-all
     * unless the caller sets it.
     */
    public static class Data {
        public int notificationId;
        public Context context;
        public Intent intent;
        public String mainText;
        public String subText;
        public boolean makeSound = true;
        public boolean cancellable;
    }
}
