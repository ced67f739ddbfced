/*
 * Handles a fired reminder alarm. It finds the reminder and its device in ReminderScheduler's
 * stored list, checks that the alarm still matches the reminder, records the outcome in
 * per-reminder state, and may post a notification that opens MainActivity. All work runs while
 * holding the ReminderScheduler.INSTANCE lock. Each path past the lookup that does not throw ends
 * in rescheduleAll, so the next alarm is set from the updated state. Stale or mismatched alarms
 * are never shown; they only cause a reschedule.
 */
package com.melberex.optex;

import app.alarm.ReminderScheduler;

import compat.ForegroundStarter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;
import java.util.Objects;

import kotlin.Pair;

import org.json.JSONObject;

public final class AssistantReminderReceiver extends BroadcastReceiver {
    /**
     * Thirty minutes in milliseconds (30 × 60 × 1000 = 1,800,000). A verification of the same
     * action within this span before now suppresses the notification.
     */
    private static final long VERIFICATION_WINDOW_MS = 30L * 60L * 1000L;
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Locking the shared scheduler instance keeps the load, modify and commit of the
            // states JSON below from interleaving with other code that locks the same object.
            synchronized (ReminderScheduler.INSTANCE) {
                String reminderId = intent.getStringExtra("id");
                // An alarm with no id or no occurrence is dropped without any rescheduling.
                if (reminderId == null) return;
                // A missing due extra reads as 0, which always passes the due > now test below.
                long due = intent.getLongExtra("due", 0L);
                String occurrence = intent.getStringExtra("occurrence");
                if (occurrence == null) return;
                long now = System.currentTimeMillis();
                Pair<JSONObject, JSONObject> stored = null;
                // Linear search over all device/reminder pairs. If ids repeat, the first matching
                // pair wins.
                for (Pair<JSONObject, JSONObject> item : ReminderScheduler.parseReminders(ReminderScheduler.loadDevices(context))) {
                    if (item.getSecond().optString("id").equals(reminderId)) {
                        stored = item;
                        break;
                    }
                }
                // A reminder that no longer exists is ignored, and nothing is rescheduled here.
                if (stored == null) return;
                JSONObject device = stored.getFirst();
                JSONObject reminder = stored.getSecond();
                JSONObject states = ReminderScheduler.loadStates(context);
                JSONObject state = states.optJSONObject(reminderId);
                // A reminder with no saved state starts from an empty object, so the optString and
                // optLong reads below give an empty string or 0.
                if (state == null) state = new JSONObject();
                boolean snooze = intent.getBooleanExtra("snooze", false);
                // Stale-alarm guard. Every alarm is rebuilt and this one is dropped if any of
                // these hold: the reminder is disabled, the alarm fired early, the occurrence is
                // not today's date, today is skipped, or a regular alarm already ran today. For a
                // snooze alarm, it is also dropped if snoozeAt does not equal due or snoozeDoneAt
                // already equals due. For example, a snooze alarm with due 900 while state holds
                // snoozeAt 1000 is treated as outdated.
                if (!reminder.optBoolean("enabled") || due > now || !Objects.equals(ReminderScheduler.formatDate(now), occurrence)
                        || occurrence.equals(state.optString("skipDay")) || (!snooze && occurrence.equals(state.optString("doneDay")))
                        || (snooze && (state.optLong("snoozeAt") != due || state.optLong("snoozeDoneAt") == due))) {
                    ReminderScheduler.INSTANCE.rescheduleAll(context);
                    return;
                }
                if (!snooze) {
                    Calendar scheduled = Calendar.getInstance();
                    scheduled.setTimeInMillis(due);
                    // Minutes since local midnight of the due time; for example 07:30 gives 7 × 60
                    // + 30 = 450, which must equal the reminder's stored minute.
                    int scheduledMinute = scheduled.get(Calendar.HOUR_OF_DAY) * 60 + scheduled.get(Calendar.MINUTE);
                    // A regular alarm whose time or ISO weekday no longer matches the reminder's
                    // settings is replaced rather than shown.
                    if (scheduledMinute != reminder.getInt("minute") || !ReminderScheduler.indexList(reminder.optJSONArray("weekdays")).contains(ReminderScheduler.toIsoWeekday(scheduled))) {
                        ReminderScheduler.INSTANCE.rescheduleAll(context);
                        return;
                    }
                }
                // verifiedAt reads as 0 when absent. The now - verifiedAt >= 0 test rejects a
                // verification stamped in the future. For example, a verification 20 minutes
                // before now gives 1,200,000 ≤ 1,800,000, so the same action is suppressed.
                long verifiedAt = device.optLong("verifiedAt");
                String verifiedAction = device.optString("verifiedAction");
                // No notification when the same action was recently verified or is already scheduled.
                boolean suppressed = (reminder.getString("action").equals(verifiedAction) && now - verifiedAt >= 0L && now - verifiedAt <= VERIFICATION_WINDOW_MS)
                        || ReminderScheduler.matchesSchedule(device, reminder.getString("action"), due);
                // The run is marked done before any notification, so a repeat delivery of the same
                // alarm fails the guard above. A snooze records its due time and clears the
                // pending snooze; a regular alarm records the day.
                if (snooze) state.put("snoozeDoneAt", due).remove("snoozeAt");
                else state.put("doneDay", occurrence);
                // When naming the outcome, suppression takes precedence over the notification
                // permission check.
                String outcome = suppressed ? "suppressed"
                        : !ReminderScheduler.getPermissionStatus(context).get("notifications") ? "notificationsOff" : "delivered";
                state.put("lastAt", now).put("lastOutcome", outcome);
                states.put(reminderId, state);
                // commit writes synchronously, so the state is stored before the notification is
                // posted and before rescheduleAll runs.
                context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
                        .putString("states", states.toString()).commit();
                if (!suppressed && ReminderScheduler.getPermissionStatus(context).get("notifications")) {
                    // The device and reminder ids travel as a JSON string, which MainActivity
                    // stores under navigation in this same preferences file.
                    String target = new JSONObject()
                            .put("deviceId", device.getString("id"))
                            .put("reminderId", reminderId)
                            .toString();
                    // The per-reminder data URI makes each reminder's Intent distinct under
                    // Intent.filterEquals. With request code 0 and FLAG_UPDATE_CURRENT, each
                    // reminder therefore keeps its own PendingIntent instead of overwriting
                    // another's extras. SINGLE_TOP with CLEAR_TOP routes the Intent to a running
                    // MainActivity's onNewIntent.
                    Intent open = new Intent(context, MainActivity.class)
                            .setAction("com.melberex.optex.OPEN_ASSISTANT")
                            .setData(Uri.parse("optex-reminder://open/" + Uri.encode(reminderId)))
                            .putExtra("assistant_reminder_target", target)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    // On API 26 and later the builder comes from ForegroundStarter; older versions
                    // use the plain constructor.
                    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? ForegroundStarter.newNotificationBuilder(context) : new Notification.Builder(context);
                    // A localized label is chosen by action, and any action other than the first
                    // three gets the last label.
                    String actionName = switch (reminder.getString("action")) {
                        case "activate" -> "\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc";
                        case "deactivate" -> "\u063a\u06cc\u0631\u0641\u0639\u0627\u0644\u200c\u0633\u0627\u0632\u06cc";
                        case "silent" -> "\u062d\u0627\u0644\u062a \u0628\u06cc\u200c\u0635\u062f\u0627";
                        default -> "\u062d\u0627\u0644\u062a \u0646\u06cc\u0645\u0647\u200c\u0641\u0639\u0627\u0644";
                    };
                    // An absent device name leaves an empty string in the message.
                    String message = "\u0648\u0642\u062a \u0645\u0639\u0645\u0648\u0644 " + actionName + " " + device.optString("name")
                            + " \u0627\u0633\u062a. \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc \u0648\u0636\u0639\u06cc\u062a\u0634 \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u06a9\u0646\u06cc\u061f";
                    try {
                        // Using tag reminderId with id 1 gives each reminder one notification
                        // slot, so a later notification for the same reminder replaces the earlier
                        // one. A SecurityException from notify is swallowed, so the reschedule
                        // below still runs.
                        ReminderScheduler.getNotificationManager(context).notify(reminderId, 1,
                                builder.setSmallIcon(R.drawable.auto_awesome_24px).setContentTitle("\u067e\u06cc\u0634\u0646\u0647\u0627\u062f \u0622\u0646\u06cc").setContentText(message)
                                        .setStyle(new Notification.BigTextStyle().bigText(message)).setContentIntent(pendingIntent).setAutoCancel(true).build());
                    } catch (SecurityException ignored) {
                    }
                }
                // Alarms are rebuilt after every handled alarm, whether or not anything was shown.
                ReminderScheduler.INSTANCE.rescheduleAll(context);
            }
        } catch (Throwable thrown) {
            // Any throwable, including a checked JSONException from getInt, getString or put, is
            // rethrown unchanged after the lock has been released.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast to an inferred type lets a checked exception escape without being
     * wrapped. The RuntimeException return type exists only so callers can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
