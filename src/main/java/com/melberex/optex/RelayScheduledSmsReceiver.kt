/*
 * Handles a relay alarm broadcast by turning its alarm id back into a schedule entry index, a
 * weekday and a start-or-end flag. It then loads that entry from the JSON list in
 * SharedPreferences and sends the on or off SMS for its relay through SmsManager, with no Flutter
 * engine needed for the send. Weekly entries are rearmed under the same alarm id through
 * ScheduleAlarmHelper and BatteryTestHelpers. After an end command is sent, the Dart side is told
 * through the "sms_channel" MethodChannel if a cached engine exists.
 */
package com.melberex.optex

import app.alarm.ReportCallback
import app.alarm.ScheduleAlarmHelper
import app.battery.BatteryTestHelpers

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import android.util.Log
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel

import org.json.JSONArray

/**
 * BroadcastReceiver for the relay schedule.
 * Decodes entryIndex, weekday and start/end from the alarm ID and sends the relay SMS
 * directly via SmsManager. Weekly entries are rescheduled, and Flutter is told about
 * sent end commands when the engine is available.
 */
class RelayScheduledSmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        Log.d("RelayScheduledSmsReceiver", "onReceive: action=${intent?.action}")
        if (context == null || intent == null) return
        // Only the relay schedule action is handled, and any other broadcast is ignored.
        if (intent.action != "com.melberex.optex.RELAY_SCHEDULED_SMS") return

        val alarmId = intent.getIntExtra("relayAlarmId", -1)
        Log.d("RelayScheduledSmsReceiver", "onReceive: alarmId=$alarmId")
        // A missing extra reads as -1 and is dropped here, together with any id under the 5000
        // base.
        if (alarmId < 5000) return

        // Decode alarmId → entryIndex & weekday & isStart
        val raw = alarmId - 5000
        // Each entry uses 14 ids, two per weekday, with start at the even offsets. For alarmId
        // 5031, raw is 31, entryIndex is 2, dayOffset is 3, weekday is 2 and isStart is false, so
        // it is the end alarm.
        val entryIndex = raw / 14
        val dayOffset = raw % 14
        val weekday = (dayOffset / 2) + 1
        val isStart = (dayOffset % 2 == 0)

        Log.d("RelayScheduledSmsReceiver", "decoded: entryIndex=$entryIndex weekday=$weekday isStart=$isStart")

        // Load schedule entries directly from SharedPreferences (no Flutter engine needed)
        val prefs = context.getSharedPreferences("relay_schedule_prefs", Context.MODE_PRIVATE)
        val schedulesJson = prefs.getString("relay_schedule_list", null)
        // Stays empty if nothing is stored or parsing throws, so the index check below then
        // returns.
        var schedules: List<Map<String, Any>> = emptyList()
        if (schedulesJson != null) {
            try {
                val array = JSONArray(schedulesJson)
                val length = array.length()
                val list = ArrayList<Map<String, Any>>(length)
                for (index in 0 until length) {
                    val item = array.getJSONObject(index)
                    val weekDays = ArrayList<Int>()
                    val weekDaysArray = item.optJSONArray("weekDays")
                    if (weekDaysArray != null) {
                        for (dayIndex in 0 until weekDaysArray.length()) {
                            // Non-numeric weekday values become 0.
                            weekDays.add(weekDaysArray.optInt(dayIndex, 0))
                        }
                    }
                    // Missing fields fall back to defaults here, so repeatWeekly and isEnabled
                    // count as true unless they are stored as false.
                    list.add(
                        mapOf(
                            "id" to item.optString("id", ""),
                            "phone" to item.optString("phone", ""),
                            "password" to item.optString("password", ""),
                            "simId" to item.optInt("simId", 0),
                            "relayNumber" to item.optInt("relayNumber", 1),
                            "weekDays" to weekDays,
                            "startHour" to item.optInt("startHour", 0),
                            "startMinute" to item.optInt("startMinute", 0),
                            "endHour" to item.optInt("endHour", 0),
                            "endMinute" to item.optInt("endMinute", 0),
                            "startSecond" to item.optInt("startSecond", 0),
                            "endSecond" to item.optInt("endSecond", 0),
                            "repeatWeekly" to item.optBoolean("repeatWeekly", true),
                            "isEnabled" to item.optBoolean("isEnabled", true)
                        )
                    )
                }
                schedules = list
            } catch (e: Exception) {
                Log.e("RelayScheduleAlarmHelper", "loadSchedules error: ${e.message}")
            }
        }

        // This check and the disabled and blank-phone checks below return before the weekly rearm,
        // so the alarm is not scheduled again for those entries.
        if (entryIndex >= schedules.size) {
            Log.w("RelayScheduledSmsReceiver", "Invalid entryIndex=$entryIndex size=${schedules.size}")
            return
        }

        val entry = schedules[entryIndex]

        if (entry["isEnabled"] != true) {
            Log.d("RelayScheduledSmsReceiver", "Entry $entryIndex disabled, skip")
            return
        }

        val phone = entry["phone"]?.toString()
        val password = entry["password"]?.toString() ?: ""
        val simId = (entry["simId"] as? Number)?.toInt() ?: 0
        val relayNum = (entry["relayNumber"] as? Number)?.toInt() ?: 1

        if (phone.isNullOrBlank()) {
            Log.e("RelayScheduledSmsReceiver", "No phone for entry $entryIndex")
            return
        }

        val state = if (isStart) "on" else "off"
        // With password 1234, relay 2 and a start alarm, the message is *1234*20*2*on#.
        val message = "*${password}*20*${relayNum}*${state}#"

        Log.d("RelayScheduledSmsReceiver", "Sending to phone=$phone simId=$simId relay=$relayNum $state")
        var sent = false
        try {
            // simId is used as the subscription id, and no sent or delivery intents are requested,
            // so sent only means the call did not throw.
            SmsManager.getSmsManagerForSubscriptionId(simId)
                .sendTextMessage(phone, null, message, null, null)
            sent = true
            Log.d("RelayScheduledSmsReceiver", "SMS sent: id=$alarmId relay=$relayNum ${state}")
        } catch (e: Exception) {
            // A send failure is logged. Weekly rescheduling below still happens, but the day is
            // not marked as sent.
            Log.e("RelayScheduledSmsReceiver", "Error sending SMS: ${e.message}", e)
        }

        val repeatWeekly = (entry["repeatWeekly"] as? Boolean) == true
        if (repeatWeekly) {
            // Weekly mode: reschedule for next week on the same weekday.
            val h = (entry[if (isStart) "startHour" else "endHour"] as? Number)?.toInt() ?: 0
            val m = (entry[if (isStart) "startMinute" else "endMinute"] as? Number)?.toInt() ?: 0
            // Seconds go through coerceToRange with 59 as the limit, while hour and minute are
            // passed on as stored.
            val s = (entry[if (isStart) "startSecond" else "endSecond"] as? Number)
                ?.let { BatteryTestHelpers.coerceToRange(it.toInt(), 59) }
                ?: 0
            // The same alarmId is reused, so the next firing decodes to the same entry, weekday
            // and direction.
            val triggerMs = ScheduleAlarmHelper.followingWeekMillis(weekday, h, m, s)
            BatteryTestHelpers.scheduleOne(context,
                context.getSystemService(Context.ALARM_SERVICE) as AlarmManager,
                alarmId, triggerMs)
            Log.d("RelayScheduleAlarmHelper", "scheduleNext: id=$alarmId weekday=$weekday ${h}:${m}:${s} -> ${BatteryTestHelpers.formatTimestamp(triggerMs)}")
            Log.d("RelayScheduledSmsReceiver", "Re-scheduled id=$alarmId for next week")
        }

        // If this is an END command that went out, notify Flutter that this day has been sent.
        // Without a running engine the day is tracked on the next app start.
        if (!isStart && sent) {
            val entryId = entry["id"]?.toString()
            if (!entryId.isNullOrBlank()) {
                // Only an engine cached under the key "default" is reached, and without one no
                // call is made.
                val engine = FlutterEngineCache.getInstance().get("default")
                if (engine != null) {
                    MethodChannel(engine.dartExecutor.binaryMessenger, "sms_channel")
                        .invokeMethod("markRelayDayAsSent", mapOf("id" to entryId, "weekday" to weekday), ReportCallback(1))
                    Log.d("RelayScheduledSmsReceiver", "End command: notified Flutter markRelayDayAsSent id=$entryId weekday=$weekday")
                } else {
                    Log.w("RelayScheduledSmsReceiver", "End command: Flutter engine not available, day tracking deferred to next app start")
                }
            }
        }
    }
}
