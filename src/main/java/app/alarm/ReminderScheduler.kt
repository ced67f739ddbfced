/*
 * Keeps reminder alarms in step with JSON stored in the "assistant_reminders_v1" preferences.
 * There, "devices" holds the device list with its reminders, and "states" maps a reminder id to
 * its snooze, skip and done days. syncDevices replaces the device list and applySnoozeOrSkip edits
 * states; both end by calling rescheduleAll, which cancels each reminder's alarm and sets the next
 * one from stored data. applyVerification records the action a device last confirmed by SMS text,
 * and matchesSchedule tests a time against a device's schedules. syncDevices, rescheduleAll,
 * applySnoozeOrSkip and applyVerification are synchronized on the object, so their load, change
 * and save steps don't interleave.
 */
package app.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.melberex.optex.AssistantReminderReceiver
import compat.ReminderChannel
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import kotlin.math.abs

object ReminderScheduler {
    /**
     * Replaces the stored device list with raw, a JSON array, and returns the same map as
     * getPermissionStatus. Old reminders' alarms are all cancelled here because rescheduleAll only
     * sees the new list; an id no longer present also loses its state and its shown notification.
     */
    @Synchronized
    fun syncDevices(context: Context, raw: String): Map<String, Boolean> {
        val devices = JSONArray(raw)
        val oldDevices = loadDevices(context)
        // Keep a newer verification already stored for the same device.
        for (i in 0 until devices.length()) {
            val next = devices.getJSONObject(i)
            for (j in 0 until oldDevices.length()) {
                val old = oldDevices.getJSONObject(j)
                if (next.getString("id") == old.getString("id") && old.optLong("verifiedAt") > next.optLong("verifiedAt")) {
                    next.put("verifiedAt", old.optLong("verifiedAt")).put("verifiedAction", old.optString("verifiedAction"))
                }
            }
        }
        val incoming = parseReminders(devices).map { it.second.getString("id") }.toSet()
        val states = loadStates(context)
        for (item in parseReminders(oldDevices)) {
            val id = item.second.getString("id")
            // Cancelling needs only the id: a pending intent is matched by action, data URI and
            // component, not by extras, so the placeholder time and occurrence still find the
            // alarm set by scheduleAlarm.
            getAlarmManager(context).cancel(buildReminderIntent(context, id, 0L, "", false))
            if (id !in incoming) {
                states.remove(id)
                getNotificationManager(context).cancel(id, 1)
            }
        }
        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
            .putString("devices", devices.toString())
            .putString("states", states.toString())
            .commit()
        rescheduleAll(context)
        return getPermissionStatus(context)
    }

    /**
     * For each stored reminder, the old alarm is cancelled first. A disabled reminder stops there
     * and loses its notification. A snooze still ahead is rescheduled; otherwise an alarm is set
     * for the first valid day.
     */
    @Synchronized
    fun rescheduleAll(context: Context) {
        val now = System.currentTimeMillis()
        val states = loadStates(context)
        for (item in parseReminders(loadDevices(context))) {
            val reminder = item.second
            val id = reminder.getString("id")
            getAlarmManager(context).cancel(buildReminderIntent(context, id, 0L, "", false))
            if (!reminder.optBoolean("enabled")) {
                getNotificationManager(context).cancel(id, 1)
                continue
            }
            val state = states.optJSONObject(id) ?: JSONObject()
            val snoozeAt = state.optLong("snoozeAt")
            // A snooze at or before now is spent and falls through to the normal schedule; a
            // missing snoozeAt reads as 0.
            if (snoozeAt > now) {
                scheduleAlarm(context, id, snoozeAt, state.optString("snoozeDay"), true)
                continue
            }
            val base = Calendar.getInstance().apply { timeInMillis = now }
            // minute counts minutes from midnight: 450 gives hour 7 and minute 30.
            val minute = reminder.getInt("minute")
            // Offsets 0 to 7 span eight days, so a reminder listed only for today's weekday whose
            // time has passed is found one week later. A reminder with an empty or missing
            // weekdays list gets no alarm.
            for (offset in 0..7) {
                val next = base.clone() as Calendar
                next.add(Calendar.DAY_OF_YEAR, offset)
                next.set(Calendar.HOUR_OF_DAY, minute / 60)
                next.set(Calendar.MINUTE, minute % 60)
                next.set(Calendar.SECOND, 0)
                next.set(Calendar.MILLISECOND, 0)
                val day = formatDate(next.timeInMillis)
                // A day qualifies when its time is still ahead, its ISO weekday is listed, and it
                // is neither the stored doneDay nor skipDay; the first qualifying day wins.
                val validDay = next.timeInMillis > now &&
                    indexList(reminder.optJSONArray("weekdays")).contains(toIsoWeekday(next)) &&
                    state.optString("doneDay") != day &&
                    state.optString("skipDay") != day
                if (validDay) {
                    scheduleAlarm(context, id, next.timeInMillis, day, false)
                    break
                }
            }
        }
    }

    /**
     * Acts only on an enabled reminder with this id. "skip" marks today as skipped, and any other
     * operation snoozes for 15 minutes. Either way the shown notification is removed and alarms
     * are rebuilt.
     */
    @Synchronized
    fun applySnoozeOrSkip(context: Context, id: String, operation: String) {
        val item = parseReminders(loadDevices(context)).firstOrNull { it.second.optString("id") == id && it.second.optBoolean("enabled") }
        if (item == null) return
        val sharedStates = loadStates(context)
        val state = sharedStates.optJSONObject(id) ?: JSONObject()
        val now = System.currentTimeMillis()
        if (operation == "skip") {
            // With today as skipDay and no snoozeAt, rescheduleAll passes over today and picks the
            // next listed weekday.
            state.put("skipDay", formatDate(now))
            state.remove("snoozeAt")
        } else {
            // 15 minutes is 900,000 ms. snoozeDay comes from the snooze time, so a snooze made at
            // 23:50 is dated the next day.
            val snoozeAt = now + 15 * 60_000L
            state.put("snoozeAt", snoozeAt).put("snoozeDay", formatDate(snoozeAt))
            state.remove("skipDay")
        }
        sharedStates.put(id, state)
        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
            .putString("states", sharedStates.toString()).commit()
        getNotificationManager(context).cancel(id, 1)
        rescheduleAll(context)
    }

    /**
     * Records the confirmed action on every stored device whose phone matches by its last 10
     * digits and whose verifiedAt is older than time.
     */
    @Synchronized
    fun applyVerification(context: Context, phone: String, text: String, time: Long) {
        // Three characters are swapped for others first, so texts that differ only in those
        // characters match the same phrases.
        val clean = text.replace('\u064a', '\u06cc').replace('\u0643', '\u06a9').replace('\u200c', ' ')
        // Phrases are tested in this order and the first hit wins; a text with none of them
        // changes nothing.
        val action = when {
            clean.contains("\u063a\u06cc\u0631\u0641\u0639\u0627\u0644 \u0634\u062f") -> "deactivate"
            clean.contains("\u0646\u06cc\u0645\u0647 \u0641\u0639\u0627\u0644 \u0634\u062f") -> "semi_active"
            clean.contains("\u0628\u06cc \u0635\u062f\u0627 \u0641\u0639\u0627\u0644 \u0634\u062f") -> "silent"
            clean.contains("\u0641\u0639\u0627\u0644 \u0634\u062f") -> "activate"
            else -> return
        }
        val devices = loadDevices(context)
        for (i in 0 until devices.length()) {
            val device = devices.getJSONObject(i)
            if (normalizePhone(device.optString("phone")) == normalizePhone(phone) && time > device.optLong("verifiedAt")) {
                device.put("verifiedAt", time).put("verifiedAction", action)
            }
        }
        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
            .putString("devices", devices.toString()).commit()
    }

    /**
     * Reports whether reminder notifications can show and whether exact alarms are allowed. On
     * Android 8 and later, the reminder channel is created before its importance is read.
     */
    @JvmStatic
    fun getPermissionStatus(context: Context): Map<String, Boolean> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getNotificationManager(context)
            ReminderChannel.prepare()
            manager.createNotificationChannel(ReminderChannel.create())
        }
        // Notifications count as usable only when three things hold: the runtime permission is
        // granted on Android 13+, the app's notifications are on, and on Android 8+ the channel is
        // not IMPORTANCE_NONE. A null result from find passes that last test.
        val notifications =
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) &&
            getNotificationManager(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                ReminderChannel.find(getNotificationManager(context))?.importance != NotificationManager.IMPORTANCE_NONE)
        // exact is false only on Android 12+ when the app may not schedule exact alarms.
        val exact = !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !getAlarmManager(context).canScheduleExactAlarms())
        return mapOf("notifications" to notifications, "exact" to exact)
    }

    /**
     * With exact on Android 12+, opens the exact-alarm permission screen. Otherwise it opens the
     * reminder channel's settings on Android 8+, or the app details page before that.
     */
    fun openAppSettings(context: Context, exact: Boolean) {
        val intent = when {
            exact && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${context.packageName}"))
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ->
                Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    .putExtra(Settings.EXTRA_CHANNEL_ID, ReminderChannel.ID)
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}"))
        }
        // NEW_TASK is required because context need not be an Activity.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    // True when an enabled schedule of the device runs the action within 15 minutes of time,
    // looking at the day before, the same day and the day after.
    @JvmStatic
    fun matchesSchedule(device: JSONObject, action: String, time: Long): Boolean {
        val schedules = device.optJSONArray("schedules") ?: return false
        val base = Calendar.getInstance().apply { timeInMillis = time }
        for (i in 0 until schedules.length()) {
            val schedule = schedules.getJSONObject(i)
            if (!schedule.optBoolean("enabled")) continue
            // Checking the day before and after catches matches across midnight. Example: an end
            // at minute 1435 (23:55) and a time of 00:05 match on offset -1, 10 minutes apart, if
            // that earlier day's weekday is listed.
            for (offset in -1..1) {
                for (edge in listOf("start", "end")) {
                    if (schedule.optString(edge + "Action") != action) continue
                    val next = base.clone() as Calendar
                    next.add(Calendar.DAY_OF_YEAR, offset)
                    val minute = schedule.getInt(edge + "Minute")
                    next.set(Calendar.HOUR_OF_DAY, minute / 60)
                    next.set(Calendar.MINUTE, minute % 60)
                    next.set(Calendar.SECOND, 0)
                    next.set(Calendar.MILLISECOND, 0)
                    if (indexList(schedule.optJSONArray("weekdays")).contains(toIsoWeekday(next)) &&
                        (schedule.optBoolean("repeat") || !indexList(schedule.optJSONArray("sentDays")).contains(toIsoWeekday(next))) &&
                        abs(next.timeInMillis - time) <= 15 * 60_000L
                    ) {
                        return true
                    }
                }
            }
        }
        return false
    }

    // Pairs of (device, reminder) for every reminder of every device.
    @JvmStatic
    fun parseReminders(devices: JSONArray): ArrayList<Pair<JSONObject, JSONObject>> {
        val list = ArrayList<Pair<JSONObject, JSONObject>>()
        for (i in 0 until devices.length()) {
            val device = devices.getJSONObject(i)
            val reminders = device.optJSONArray("reminders") ?: continue
            for (j in 0 until reminders.length()) list.add(Pair(device, reminders.getJSONObject(j)))
        }
        return list
    }

    /**
     * Sets an exact alarm when allowed and an inexact one otherwise; a SecurityException from the
     * exact call also falls back to inexact. Both kinds may fire while the device is idle.
     */
    fun scheduleAlarm(context: Context, id: String, triggerAt: Long, occurrence: String, snooze: Boolean) {
        val pending = buildReminderIntent(context, id, triggerAt, occurrence, snooze)
        try {
            @Suppress("InlinedApi")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !getAlarmManager(context).canScheduleExactAlarms()) {
                getAlarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                getAlarmManager(context).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (_: SecurityException) {
            getAlarmManager(context).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }

    /**
     * Every reminder uses request code 0, so the data URI carrying the encoded id keeps one
     * reminder's pending intent apart from another's. FLAG_UPDATE_CURRENT replaces the extras of
     * an existing one.
     */
    fun buildReminderIntent(context: Context, id: String, triggerAt: Long, occurrence: String, snooze: Boolean): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, AssistantReminderReceiver::class.java)
                .setAction("com.melberex.optex.ASSISTANT_REMINDER")
                .setData(Uri.parse("optex-reminder://alarm/${Uri.encode(id)}"))
                .putExtra("id", id)
                .putExtra("due", triggerAt)
                .putExtra("occurrence", occurrence)
                .putExtra("snooze", snooze),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

    /**
     * Keeps the last 10 digits: "+1 (555) 010-2030" becomes "5550102030", the same as the number
     * written without its leading 1.
     */
    fun normalizePhone(phone: String): String =
        phone.filter { it.isDigit() }.takeLast(10)

    // Day key; the month is zero-based as Calendar returns it.
    @JvmStatic
    fun formatDate(time: Long): String =
        Calendar.getInstance().apply { timeInMillis = time }.let {
            "${it.get(Calendar.YEAR)}-${it.get(Calendar.MONTH)}-${it.get(Calendar.DAY_OF_MONTH)}"
        }

    // Monday = 1 ... Sunday = 7.
    @JvmStatic
    fun toIsoWeekday(calendar: Calendar): Int =
        ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1

    /**
     * A null array gives an empty list.
     */
    @JvmStatic
    fun indexList(array: JSONArray?): List<Int> = (0 until (array?.length() ?: 0)).map { array!!.getInt(it) }

    /**
     * A missing "devices" key reads as an empty array, just as loadStates reads a missing "states"
     * key as an empty object.
     */
    @JvmStatic
    fun loadDevices(context: Context) = JSONArray(
        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).getString("devices", "[]") ?: "[]"
    )

    @JvmStatic
    fun loadStates(context: Context) = JSONObject(
        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).getString("states", "{}") ?: "{}"
    )

    @JvmStatic
    fun getNotificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun getAlarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

}
