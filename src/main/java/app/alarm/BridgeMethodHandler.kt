/*
 * Routes Flutter method-channel calls from one activity to native work, chosen by the kind given
 * at construction: assistant reminders, SMS and scheduled relay alarms, or battery health
 * tracking. Each handler switches on the method name and reads its arguments from the call. It
 * then either delegates to ReminderScheduler, ScheduleAlarmHelper, BatteryTestHelpers or
 * OwnerCommandReportStore, or reads and writes named SharedPreferences files directly, and replies
 * through result. Other components share state with it through those preference files and through
 * the activity's lastRoute field and SMS receiver. Relay scheduling cancels its whole request-code
 * block before setting new alarms, so entries dropped from a shorter new list stop firing.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.telephony.SubscriptionManager
import android.util.Log
import com.melberex.optex.MainActivity
import com.melberex.optex.RelayScheduledSmsReceiver
import com.melberex.optex.ScheduleForegroundService
import app.battery.BatteryTestHelpers
import compat.ForegroundStarter
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject

/**
 * The kind decides which handler family every call on this instance reaches. The activity serves
 * as the Context for preferences, system services and alarms, and it also holds lastRoute and the
 * SMS receiver.
 */
class BridgeMethodHandler(val activity: MainActivity, val kind: Int) : MethodChannel.MethodCallHandler {

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // 0: assistant reminders channel, 1: SMS channel, anything else: battery health channel
        when (kind) {
            0 -> handleAssistantReminders(call, result)
            1 -> handleSms(call, result)
            else -> handleBatteryHealth(call, result)
        }
    }

    /**
     * Every exception in this family is reported back as an "assistant_reminders" error instead of
     * escaping the channel. That includes a ClassCastException when the arguments are not a
     * String.
     */
    private fun handleAssistantReminders(call: MethodCall, result: MethodChannel.Result) {
        try {
            val context = activity
            when (call.method) {

                "sync" -> {
                    // The raw JSON string argument goes straight to the scheduler, and the map it
                    // returns is sent back unchanged.
                    val map = ReminderScheduler.syncDevices(context, call.arguments as String)
                    result.success(map)
                }

                "snooze", "skip" -> {
                    // Snooze and skip share one call, and the method name is passed through so the
                    // scheduler can tell them apart.
                    ReminderScheduler.applySnoozeOrSkip(context, call.arguments as String, call.method)
                    result.success(null)
                }

                "pendingNavigation" -> {
                    // This only peeks at the target, so repeated calls return the same target
                    // until consumeNavigation removes it. With nothing stored the reply is null. A
                    // stored object missing deviceId or reminderId makes getString throw, and the
                    // catch below turns that into an error.
                    val json = context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).getString("navigation", null)
                    val nav = if (json == null) null else {
                        val o = JSONObject(json)
                        mapOf("deviceId" to o.getString("deviceId"), "reminderId" to o.getString("reminderId"))
                    }
                    result.success(nav)
                }

                "consumeNavigation" -> {
                    val json = context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).getString("navigation", null)
                    val nav = if (json == null) null else {
                        val o = JSONObject(json)
                        // commit writes synchronously before the reply, so a second
                        // consumeNavigation right after this one returns null.
                        context.getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
                            .remove("navigation").commit()
                        mapOf("deviceId" to o.getString("deviceId"), "reminderId" to o.getString("reminderId"))
                    }
                    result.success(nav)
                }

                "exactSettings", "notificationSettings" -> {
                    // true is passed only for "exactSettings"; which screen each value opens is
                    // decided inside ReminderScheduler.
                    ReminderScheduler.openAppSettings(context, call.method == "exactSettings")
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (error: Exception) {
            result.error("assistant_reminders", error.message, null)
        }
    }

    /**
     * Unlike the reminder family, most branches here have no surrounding try/catch, so an
     * exception from, for example, getSimCards or the relay scheduling escapes this method.
     */
    private fun handleSms(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getSimCards" -> {
                val subscriptionManager =
                    activity.getSystemService(SubscriptionManager::class.java)
                // A null subscription list becomes an empty list, so the reply is always a list,
                // possibly empty.
                val sims = subscriptionManager.activeSubscriptionInfoList ?: emptyList()
                val simList = sims.map {
                    mapOf(
                        "id" to it.subscriptionId,
                        "displayName" to it.displayName.toString()
                    )
                }
                Log.d("DEBUG", "SIM cards found: ${simList.size}")
                result.success(simList)
            }

            "sendSms" -> {
                Log.d("DEBUG", "sendSms called")
                val subId = call.argument<Int>("subscriptionId")
                val phone = call.argument<String>("phone")
                val msg = call.argument<String>("message")

                val targetPhone = call.argument<String>("targetPhone")

                // lastRoute is updated before the arguments are checked, so even a call that ends
                // in ARG_ERROR overwrites it.
                activity.lastRoute = targetPhone

                Log.d("DEBUG", "Args -> subId: $subId | phone: $phone | msg: $msg | targetPhone: $targetPhone")

                // All three arguments must be present. argument<T> returns null for an absent key,
                // and any null leads to ARG_ERROR without sending.
                if (subId != null && phone != null && msg != null) {
                    try {
                        MainActivity.sendSms(subId, phone, msg)
                        result.success("SMS sent ✅")
                    } catch (e: Exception) {
                        Log.e("DEBUG", "Error sending SMS: ${e.message}", e)
                        result.error("SMS_SEND_ERROR", e.message, null)
                    }
                } else {
                    result.error("ARG_ERROR", "Missing arguments", null)
                }
            }

            "cancelSmsReceiver" -> {
                Log.d("DEBUG", "cancelSmsReceiver called from Flutter")
                activity.unregisterSmsReceiver()
                result.success("Receiver canceled ✅")
            }

            "syncScheduleAlarms" -> {
                @Suppress("UNCHECKED_CAST")
                val schedules = call.argument<List<Any?>>("schedules")?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
                Log.d("ScheduleAlarm", "[MainActivity] syncScheduleAlarms received: ${schedules.size} schedule(s)")
                ScheduleAlarmHelper.saveAndScheduleAlarms(activity, schedules)
                Log.d("ScheduleAlarm", "[MainActivity] syncScheduleAlarms done")
                result.success(null)
            }

            "setRelaySchedules" -> {
                @Suppress("UNCHECKED_CAST")
                val schedules = (call.arguments as? List<*>)?.mapNotNull { it as? Map<String, Any?> } ?: emptyList()
                Log.d("RelaySchedule", "[MainActivity] setRelaySchedules: ${schedules.size} entry(ies)")
                Log.d("RelayScheduleAlarmHelper", "scheduleAlarms: count=${schedules.size}")
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // Relay alarms use request codes 5000..7799; all of them are cancelled before rescheduling
                for (requestCode in 5000 until 7800) {
                    // Cancel only affects alarms whose PendingIntent matches this component,
                    // action and request code. Extras take no part in Intent matching, so the
                    // relayAlarmId extra does not affect which alarm is found.
                    val intent = Intent(activity, RelayScheduledSmsReceiver::class.java)
                        .setAction("com.melberex.optex.RELAY_SCHEDULED_SMS")
                        .putExtra("relayAlarmId", requestCode)
                    // Without FLAG_NO_CREATE, getBroadcast creates a PendingIntent for each of the
                    // 2800 codes, even where no alarm was ever set.
                    alarmManager.cancel(
                        PendingIntent.getBroadcast(
                            activity,
                            requestCode,
                            intent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    )
                }
                Log.d("RelayScheduleAlarmHelper", "cancelAllAlarms: cancelled 5000..7799")
                // An empty list ends with every relay alarm cancelled and the saved list removed,
                // and no foreground service is started.
                if (schedules.isNotEmpty()) {
                    val prefs = activity.getSharedPreferences("relay_schedule_prefs", Context.MODE_PRIVATE)
                    val entries = JSONArray()
                    for (schedule in schedules) {
                        val entry = JSONObject()
                        // Defaults for the saved copy: id, phone and password fall back to "",
                        // simId to 0, relayNumber to 1 and all times to 0. repeatWeekly is true
                        // only for an exact Boolean true, and isEnabled is true unless it is
                        // exactly false.
                        entry.put("id", schedule["id"]?.toString() ?: "")
                        entry.put("phone", schedule["phone"]?.toString() ?: "")
                        entry.put("password", schedule["password"]?.toString() ?: "")
                        entry.put("simId", (schedule["simId"] as? Number)?.toInt() ?: 0)
                        entry.put("relayNumber", (schedule["relayNumber"] as? Number)?.toInt() ?: 1)
                        // Any numeric weekday value is converted to Int for storage, and
                        // non-numeric values are dropped.
                        val weekDays = (schedule["weekDays"] as? List<*>)
                            ?.mapNotNull { (it as? Number)?.toInt() }
                            ?: emptyList()
                        entry.put("weekDays", JSONArray(weekDays))
                        entry.put("startHour", (schedule["startHour"] as? Number)?.toInt() ?: 0)
                        entry.put("startMinute", (schedule["startMinute"] as? Number)?.toInt() ?: 0)
                        entry.put("endHour", (schedule["endHour"] as? Number)?.toInt() ?: 0)
                        entry.put("endMinute", (schedule["endMinute"] as? Number)?.toInt() ?: 0)
                        entry.put("startSecond", (schedule["startSecond"] as? Number)?.toInt() ?: 0)
                        entry.put("endSecond", (schedule["endSecond"] as? Number)?.toInt() ?: 0)
                        entry.put("repeatWeekly", schedule["repeatWeekly"] == true)
                        entry.put("isEnabled", schedule["isEnabled"] != false)
                        entries.put(entry)
                    }
                    // apply writes asynchronously; the alarms below are scheduled without waiting
                    // for it.
                    prefs.edit().putString("relay_schedule_list", entries.toString()).apply()
                    Log.d("RelayScheduleAlarmHelper", "saveSchedules: saved ${schedules.size} entry(ies)")

                    val scheduleAlarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    var alarmCount = 0
                    // The index counts every schedule, disabled ones included, so each position
                    // keeps a fixed 14-code slot. For example, index 2 on day 3 gives 5000 + 28 +
                    // 4 = 5032 for the start alarm and 5033 for the end alarm. Index 199 reaches
                    // 7799, and higher indexes give codes above the block cancelled earlier.
                    for ((index, schedule) in schedules.withIndex()) {
                        // As in the saved copy, a missing isEnabled counts as enabled.
                        if (schedule["isEnabled"] == false) continue
                        // A schedule whose weekDays is missing or not a list gets no alarms at
                        // all.
                        val weekDays = schedule["weekDays"] as? List<*> ?: continue
                        // Only values that are already Int are kept here, while the saved copy
                        // above converted any Number. A Long or Double day is stored but not
                        // scheduled.
                        val days = weekDays.filterIsInstance<Int>()
                        val startHour = (schedule["startHour"] as? Number)?.toInt() ?: 0
                        val startMinute = (schedule["startMinute"] as? Number)?.toInt() ?: 0
                        val endHour = (schedule["endHour"] as? Number)?.toInt() ?: 0
                        val endMinute = (schedule["endMinute"] as? Number)?.toInt() ?: 0
                        // Only the seconds pass through coerceToRange with 59; hours and minutes
                        // go to nextWeekdayMillis as received, defaulting to 0.
                        val startSecond = (schedule["startSecond"] as? Number)
                            ?.let { BatteryTestHelpers.coerceToRange(it.toInt(), 59) }
                            ?: 0
                        val endSecond = (schedule["endSecond"] as? Number)
                            ?.let { BatteryTestHelpers.coerceToRange(it.toInt(), 59) }
                            ?: 0
                        for (day in days) {
                            // Days outside 1..7 are skipped, which keeps each schedule inside its
                            // own 14 codes.
                            if (day in 1..7) {
                                // Each schedule owns 14 request codes: a start and an end alarm per weekday
                                val requestCode = (day - 1) * 2 + (index * 14 + 5000)
                                val startAt = ScheduleAlarmHelper.nextWeekdayMillis(day, startHour, startMinute, startSecond)
                                // The end time is computed on its own for the same weekday, so it
                                // does not depend on the start time having passed.
                                val endAt = ScheduleAlarmHelper.nextWeekdayMillis(day, endHour, endMinute, endSecond)
                                // The start alarm takes the even code and the end alarm the odd
                                // one right after it.
                                BatteryTestHelpers.scheduleOne(activity, scheduleAlarmManager, requestCode, startAt)
                                BatteryTestHelpers.scheduleOne(activity, scheduleAlarmManager, requestCode + 1, endAt)
                                alarmCount += 2
                            }
                        }
                    }
                    Log.d("RelayScheduleAlarmHelper", "scheduleAlarms: done, $alarmCount alarm(s)")
                    // The service starts whenever the list is non-empty, even when every entry was
                    // disabled or skipped and alarmCount is 0.
                    val serviceIntent = Intent(activity, ScheduleForegroundService::class.java)
                    // From API 26, a background start needs a foreground-service start, so that
                    // path goes through ForegroundStarter.
                    if (Build.VERSION.SDK_INT >= 26) {
                        ForegroundStarter.startForegroundService(activity, serviceIntent)
                    } else {
                        activity.startService(serviceIntent)
                    }
                } else {
                    activity.getSharedPreferences("relay_schedule_prefs", Context.MODE_PRIVATE).edit()
                        .remove("relay_schedule_list").apply()
                    Log.d("RelayScheduleAlarmHelper", "scheduleAlarms: empty, cleared")
                }
                Log.d("RelaySchedule", "[MainActivity] setRelaySchedules done")
                result.success(null)
            }

            "getSchedulesFromNative" -> {
                // Whatever loadSchedules returns is passed back unchanged.
                val list = ScheduleAlarmHelper.loadSchedules(activity)
                result.success(list)
            }

            "clearScheduleHistory" -> {
                // The send history lives in scheduled_sms_prefs, separate from the relay list in
                // relay_schedule_prefs.
                activity.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("schedule_history")
                    .apply()
                Log.d("ScheduleAlarmHelper", "clearHistory")
                result.success(null)
            }

            "getScheduleHistory" -> {
                val prefs = activity.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE)
                val json = prefs.getString("schedule_history", null)
                var history: List<Map<String, Any>> = emptyList()
                if (json != null) {
                    try {
                        val arr = JSONArray(json)
                        val list = ArrayList<Map<String, Any>>(arr.length())
                        for (i in 0 until arr.length()) {
                            // Entries are read from the end of the stored array, so the reply
                            // lists the last stored entry first. With 3 entries, i = 0 reads index
                            // 2.
                            val o = arr.getJSONObject(arr.length() - 1 - i)
                            list.add(mapOf(
                                "sentAtMillis" to o.optLong("sentAtMillis", 0L),
                                "phone" to o.optString("phone", ""),
                                "commandType" to o.optInt("commandType", 0),
                                "hour" to o.optInt("hour", 0),
                                "minute" to o.optInt("minute", 0)
                            ))
                        }
                        // history is only replaced once the whole array has been read, so any
                        // parse failure gives an empty list rather than a partial one or an error.
                        history = list
                    } catch (e: Exception) {
                        Log.e("ScheduleAlarmHelper", "getHistory error: ${e.message}")
                    }
                }
                result.success(history)
            }

            "sendScheduledSms" -> {
                // Same checks and send as sendSms, except that lastRoute is left alone and the
                // reply is null.
                val subId = call.argument<Int>("subscriptionId")
                val phone = call.argument<String>("phone")
                val msg = call.argument<String>("message")
                if (subId != null && phone != null && msg != null) {
                    try {
                        MainActivity.sendSms(subId, phone, msg)
                        result.success(null)
                    } catch (e: Exception) {
                        Log.e("DEBUG", "Error sending scheduled SMS: ${e.message}", e)
                        result.error("SMS_SEND_ERROR", e.message, null)
                    }
                } else {
                    result.error("ARG_ERROR", "Missing arguments", null)
                }
            }

            "getPendingOwnerCommandReports" -> {
                val pendingReports = mutableListOf<Map<String, Any?>>()
                // Reading under the OwnerCommandReportStore.INSTANCE lock keeps this read from
                // interleaving with other code that locks the same object.
                synchronized(OwnerCommandReportStore.INSTANCE) {
                    val reports = OwnerCommandReportStore.loadPendingReports(activity)
                    for (index in 0 until reports.length()) {
                        // Entries that are not objects are skipped. Missing fields come back as ""
                        // from optString and 0 from optLong.
                        val report = reports.optJSONObject(index) ?: continue
                        pendingReports.add(
                            mapOf(
                                "sender" to report.optString("sender"),
                                "message" to report.optString("message"),
                                "receivedAtMillis" to report.optLong("receivedAtMillis")
                            )
                        )
                    }
                }
                result.success(pendingReports)
            }

            "clearPendingOwnerCommandReports" -> {
                // The clear takes the same lock as the read above, so a clear cannot land in the
                // middle of a read that holds the lock.
                synchronized(OwnerCommandReportStore.INSTANCE) {
                    activity.applicationContext
                        .getSharedPreferences("owner_command_report_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .remove("pending_owner_command_reports")
                        .apply()
                }
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * There is no catch here. In activateBatteryTracking, a missing startedAtMillis, or a sample
     * map without voltage or receivedAtMillis, throws from its non-null cast.
     */
    private fun handleBatteryHealth(call: MethodCall, result: MethodChannel.Result) {
        val context = activity
        when (call.method) {
            "activateBatteryTracking" -> {
                // Arguments that are not a map are rejected with ARG_ERROR before any state is
                // written.
                val args = call.arguments as? Map<*, *>
                if (args == null) {
                    result.error("ARG_ERROR", "Missing battery session", null)
                    return
                }

                val state = JSONObject().apply {
                    put("deviceId", args["deviceId"]?.toString().orEmpty())
                    put("deviceName", args["deviceName"]?.toString().orEmpty())
                    put("normalizedPhone", args["normalizedPhone"]?.toString().orEmpty())
                    put("startedAtMillis", (args["startedAtMillis"] as Number).toLong())
                    // A newly activated session always starts with status 0, whatever the
                    // arguments say.
                    put("status", 0)
                    // Absent values are stored as JSONObject.NULL, so these keys are present in
                    // the saved state with a null value.
                    put("healthStatus", args["healthStatus"] ?: JSONObject.NULL)
                    put("resultLockedAtMillis", args["resultLockedAtMillis"] ?: JSONObject.NULL)
                    put("endedAtMillis", args["endedAtMillis"] ?: JSONObject.NULL)
                    val sampleEntries = JSONArray()
                    val samples = (args["samples"] as? List<*>).orEmpty()
                    for (sample in samples) {
                        // Samples that are not maps are skipped. A map sample with a missing field
                        // throws instead.
                        val map = sample as? Map<*, *> ?: continue
                        sampleEntries.put(
                            JSONObject()
                                .put("voltage", (map["voltage"] as Number).toDouble())
                                .put("receivedAtMillis", (map["receivedAtMillis"] as Number).toLong())
                        )
                    }
                    put("samples", sampleEntries)
                }
                // The state is saved first, then the timeout is scheduled from startedAtMillis,
                // then any listener is given a snapshot. The service starts last, and the reply
                // reports whether it started.
                BatteryTestHelpers.saveState(context, state)
                BatteryTestHelpers.scheduleTestTimeout(context, state.getLong("startedAtMillis"))
                val sample = BatteryTestHelpers.toSampleMap(state)
                // With no listener attached, no sample is pushed; the state is still saved.
                BatteryTestHelpers.sampleListener?.success(sample)
                val serviceStarted = BatteryTestHelpers.startTestForegroundService(context)
                result.success(mapOf("foregroundServiceStarted" to serviceStarted))
            }
            "deactivateBatteryTracking" -> {
                // A missing endedAtMillis defaults to the current time.
                val endedAtMillis = call.argument<Number>("endedAtMillis")
                    ?.toLong()
                    ?: System.currentTimeMillis()
                val healthStatus = call.argument<Number>("healthStatus")?.toInt()
                val resultLockedAtMillis = call.argument<Number>("resultLockedAtMillis")?.toLong()
                val state = BatteryTestHelpers.loadState(context)

                // With no saved state, only the timeout and the service are stopped; no listener
                // is notified.
                if (state == null) {
                    BatteryTestHelpers.cancelTestTimeout(context)
                    BatteryTestHelpers.stopTestForegroundService(context)
                } else {
                    // Status 0 is a running test, 1 a finished one
                    if (state.optInt("status") == 0) {
                        state.put("status", 1)
                        state.put("endedAtMillis", endedAtMillis)
                        if (healthStatus != null) {
                            state.put("healthStatus", healthStatus)
                        }
                        if (resultLockedAtMillis != null) {
                            state.put("resultLockedAtMillis", resultLockedAtMillis)
                        }
                        BatteryTestHelpers.saveState(context, state)
                    }
                    BatteryTestHelpers.cancelTestTimeout(context)
                    BatteryTestHelpers.stopTestForegroundService(context)
                    val sample = BatteryTestHelpers.toSampleMap(state)
                    BatteryTestHelpers.sampleListener?.success(sample)
                }
                result.success(null)
            }
            "getBatteryTrackingState" -> {
                // restoreState's result is returned as is, including whatever it gives when no
                // state exists.
                result.success(BatteryTestHelpers.restoreState(context))
            }
            "consumeBatteryNotificationNavigation" -> {
                val prefs = context.getSharedPreferences("battery_test_navigation", Context.MODE_PRIVATE)
                val shouldOpen = prefs.getBoolean("open_battery_health", false)
                // The flag is read once: it is cleared only when set, so the next consume returns
                // false.
                if (shouldOpen) {
                    prefs.edit().remove("open_battery_health").apply()
                }
                result.success(shouldOpen)
            }
            "hasBatteryNotificationNavigation" -> {
                val prefs = context.getSharedPreferences("battery_test_navigation", Context.MODE_PRIVATE)
                // Unlike the consume call, this only peeks and leaves the flag in place.
                result.success(prefs.getBoolean("open_battery_health", false))
            }
            else -> result.notImplemented()
        }
    }

}
