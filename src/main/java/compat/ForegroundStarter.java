package compat;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * API 26+ calls: starting a foreground service, and a notification builder on the reminders' channel.
 */
public final class ForegroundStarter {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static Notification.Builder newNotificationBuilder(Context context) {
        return new Notification.Builder(context, ReminderChannel.ID);
    }
}
