/*
 * Turns a fired schedule alarm into an SMS command. The receiver decodes the alarm id into a
 * schedule entry, a weekday and a start or end role. It loads that entry through
 * ScheduleAlarmHelper, builds the message from the entry's password and command type, and sends it
 * on the entry's SIM. After a send it writes a native history entry, and also calls "sms_channel"
 * when a cached Flutter engine named "default" exists. Weekly entries are then re-armed with the
 * same id, and a sent end command asks Flutter to mark that weekday as sent.
 */
package com.melberex.optex

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log
import app.alarm.ReportCallback
import app.alarm.ScheduleAlarmHelper
import app.battery.BatteryTestHelpers
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

class ScheduledSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action
        val extras = intent?.extras?.keySet()?.joinToString()
        Log.d("ScheduledSmsReceiver", "onReceive: action=$action extras=$extras")

        if (context == null || intent == null) return
        if (intent.action != "com.melberex.optex.SCHEDULED_SMS") return

        val alarmId = intent.getIntExtra("alarmId", -1)
        Log.d("ScheduledSmsReceiver", "onReceive: alarmId=$alarmId")
        // Ids below 100 fall outside the encoding and are ignored, and so is the -1 default for a
        // missing extra.
        if (alarmId < 100) return

        // Alarm ids start at 100; each schedule entry uses 14 slots (7 weekdays x start/end)
        val idx = alarmId - 100
        // Example: id 131 gives idx 31, entryIndex 2 and slot 3, so weekday 2 and an end alarm
        // because slot 3 is odd.
        val entryIndex = idx / 14
        val slot = idx % 14
        val iranianWeekday = slot / 2 + 1
        val isStart = slot % 2 == 0
        Log.d("ScheduledSmsReceiver", "onReceive: decoded entryIndex=$entryIndex iranianWeekday=$iranianWeekday isStart=$isStart")

        val list = ScheduleAlarmHelper.loadSchedules(context)
        // Entries are found by position in the freshly loaded list, so an index past its end stops
        // here without rescheduling.
        if (entryIndex >= list.size) {
            Log.w("ScheduledSmsReceiver", "Invalid entryIndex=$entryIndex for list size=${list.size}")
            return
        }
        val entry = list[entryIndex]
        // Only a Boolean true enables the entry. A missing or other value returns early, so the
        // alarm is not re-armed.
        if (entry["isEnabled"] != true) {
            Log.d("ScheduledSmsReceiver", "Schedule entry $entryIndex disabled, skip")
            return
        }

        val phone = entry["phone"]?.toString()?.takeIf { it.isNotBlank() }
        if (phone == null) {
            Log.e("ScheduledSmsReceiver", "No phone in schedule entry $entryIndex")
            return
        }

        val password = entry["password"]?.toString() ?: ""
        // Values are read through Number so any stored numeric type works. Missing values fall
        // back to SIM 0, and to command type 0 for start or 1 for end.
        val simId = (entry["simId"] as? Number)?.toInt() ?: 0
        val commandType = when {
            isStart -> (entry["startCommandType"] as? Number)?.toInt() ?: 0
            else -> (entry["endCommandType"] as? Number)?.toInt() ?: 1
        }
        // Any command type outside 0 to 3 uses the same command as type 0.
        val command = when (commandType) {
            0 -> "*11#"
            1 -> "*10#"
            2 -> "*12#"
            3 -> "*13#"
            else -> "*11#"
        }
        val message = "*${password}${command}"
        // The log line leaves the password out of the message.
        Log.d("ScheduledSmsReceiver", "onReceive: sending to phone=$phone simId=$simId message=*[hidden]$command")

        val hour = if (isStart) (entry["startHour"] as? Number)?.toInt() ?: 0 else (entry["endHour"] as? Number)?.toInt() ?: 0
        val minute = if (isStart) (entry["startMinute"] as? Number)?.toInt() ?: 0 else (entry["endMinute"] as? Number)?.toInt() ?: 0
        // Unlike hour and minute, the second stays null when missing, so it skips clamping.
        val second = if (isStart) (entry["startSecond"] as? Number)?.toInt() else (entry["endSecond"] as? Number)?.toInt()
        // A missing second becomes 0; a stored one goes through coerceToRange with 59 first.
        val secondClamped = second?.let { BatteryTestHelpers.coerceToRange(it, 59) } ?: 0

        // A failed send is logged and the weekly reschedule below still runs, but the day is not
        // marked as sent.
        var sent = false
        try {
            val smsManager = SmsManager.getSmsManagerForSubscriptionId(simId)
            smsManager.sendTextMessage(phone, null, message, null, null)
            // sent is set as soon as sendTextMessage returns. An exception from the history or
            // Flutter steps below is then logged as a send error, but the day can still be marked.
            sent = true
            val sentAt = System.currentTimeMillis()
            ScheduleAlarmHelper.addHistoryEntry(context, phone, commandType, hour, minute)
            // Also notify Flutter so it can add a schedule history entry
            val engine = FlutterEngineCache.getInstance().get("default")
            if (engine != null) {
                val messenger = engine.dartExecutor.binaryMessenger
                val channel = MethodChannel(messenger, "sms_channel")
                val args = hashMapOf<String, Any>(
                    "sentAtMillis" to sentAt,
                    "phone" to phone,
                    "commandType" to commandType,
                    "hour" to hour,
                    "minute" to minute,
                )
                val listener = ReportCallback(2)
                channel.invokeMethod("addScheduleHistoryEntry", args, listener)
            }
            Log.d("ScheduledSmsReceiver", "onReceive: SMS sent successfully to $phone (id=$alarmId)")
        } catch (e: Exception) {
            Log.e("ScheduledSmsReceiver", "onReceive: Error sending scheduled SMS: ${e.message}", e)
        }

        // Rescheduling depends only on repeatWeekly, not on sent, and reuses alarmId so the same
        // slot fires again a week later.
        if (entry["repeatWeekly"] == true) {
                val nextMillis = ScheduleAlarmHelper.followingWeekMillis(
                    iranianWeekday, hour, minute, secondClamped,
                )
                Log.d("ScheduleAlarmHelper", "scheduleNext: id=$alarmId weekday=$iranianWeekday $hour:$minute:$secondClamped -> ${ScheduleAlarmHelper.formatTimestamp(nextMillis)}")
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                ScheduleAlarmHelper.scheduleOne(context, am, alarmId, nextMillis)
            Log.d("ScheduledSmsReceiver", "Re-scheduled id=$alarmId for next week")
        }

        // End command: ask Flutter to mark this device's weekday as sent
        if (!isStart && sent) {
            // The entry's id, not its list position, identifies the schedule to Flutter.
            val scheduleId = entry["id"]?.toString()
            if (scheduleId.isNullOrBlank()) {
                Log.w("ScheduledSmsReceiver", "End command: entry has no id, cannot notify Flutter")
            } else {
                val engine = FlutterEngineCache.getInstance().get("default")
                if (engine != null) {
                    val messenger = engine.dartExecutor.binaryMessenger
                    val channel = MethodChannel(messenger, "sms_channel")
                    val args = hashMapOf<String, Any>(
                        "id" to scheduleId,
                        "weekday" to iranianWeekday,
                    )
                    val listener = ReportCallback(3)
                    channel.invokeMethod("markDeviceDayAsSent", args, listener)
                    Log.d("ScheduledSmsReceiver", "End command sent, asked Flutter to markDeviceDayAsSent for schedule=$scheduleId weekday=$iranianWeekday")
                } else {
                    Log.w("ScheduledSmsReceiver", "End command: Flutter engine not available, cannot notify markDeviceDayAsSent")
                }
            }
        }
    }

}
