package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * The assistant reminders' notification channel (API 26+).
 */
public final class ReminderChannel {
    public static final String ID = "assistant_routines";

    /** Nothing to set up before the channel is made on the platform's own API. */
    public static void prepare() {
    }

    public static NotificationChannel create() {
        return new NotificationChannel(ID, "\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0622\u0646\u06cc", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel find(NotificationManager manager) {
        return manager.getNotificationChannel(ID);
    }
}
