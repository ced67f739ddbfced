/*
 * Checks the scheduled-SMS path behind sms_channel. syncScheduleAlarms takes entries under a
 * schedules key, saves them, arms a start and an end alarm per entry and weekday, and starts
 * ScheduleForegroundService. A fired alarm sends the entry's command from its SIM, re-arms the
 * same request code a week on, and reports history entries and sent days back to Dart. The history
 * can be read and cleared over the channel, and an empty sync stops the service.
 */
package app

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.telephony.SmsManager
import com.melberex.optex.ScheduleForegroundService
import com.melberex.optex.ScheduledSmsReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val alarms get() = shadowOf(Dart.context.getSystemService(AlarmManager::class.java))

    /**
     * One entry running from 08:00 to 18:30 with endCommandType 2 and no startCommandType, on SIM
     * subscription 3.
     */
    private fun entry(id: String, phone: String, weekDays: List<Int>, enabled: Boolean = true) = mapOf(
        "id" to id, "phone" to phone, "password" to "1234", "simId" to 3, "weekDays" to weekDays,
        "startHour" to 8, "startMinute" to 0, "endHour" to 18, "endMinute" to 30, "endCommandType" to 2,
        "repeatWeekly" to true, "isEnabled" to enabled,
    )

    private fun alarm(requestCode: Int): ShadowAlarmManager.ScheduledAlarm =
        alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == requestCode }

    @Test
    fun syncedScheduleSendsItsCommandsWhenTheAlarmsFire() {
        Dart.start()
        val dart = Dart.handle("sms_channel")
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(entry("a", "+989120000001", listOf(1)), entry("b", "+989120000002", listOf(2, 7)))))
        // entry 0 Saturday: 100, 101; entry 1 Sunday: 116, 117, Friday: 126, 127
        assertEquals(listOf(100, 101, 116, 117, 126, 127), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
        // A non-empty sync starts the foreground service.
        assertEquals(ScheduleForegroundService::class.java.name, shadowOf(Dart.context as android.app.Application).nextStartedService.component!!.className)

        val start = alarm(116)
        alarms.fireAlarm(start)
        Dart.idle()
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(3))
        assertEquals("+989120000002", sms.lastSentTextMessageParams.destinationAddress)
        // The start alarm of entry b on weekday 2 sends the start command, built from the
        // password, to b's phone.
        assertEquals("*1234*11#", sms.lastSentTextMessageParams.text)
        assertEquals(start.triggerAtTime + 7 * 24 * 3600_000L, alarm(116).triggerAtTime)

        alarms.fireAlarm(alarm(117))
        Dart.idle()
        assertEquals("*1234*12#", sms.lastSentTextMessageParams.text)
        // The start alarm adds one history entry, and the end alarm adds another and then marks
        // the day as sent, so the third call carries b and weekday 2.
        assertEquals(listOf("addScheduleHistoryEntry", "addScheduleHistoryEntry", "markDeviceDayAsSent"), dart.map { it.method })
        assertEquals(mapOf("id" to "b", "weekday" to 2), dart[2].arguments)

        @Suppress("UNCHECKED_CAST")
        val history = Dart.call("sms_channel", "getScheduleHistory").value as List<Map<String, Any>>
        // History lists the newest entry first: the end command (type 2 at 18) comes before the
        // start (type 0 at 8).
        assertEquals(listOf(2, 0), history.map { it["commandType"] })
        assertEquals(listOf(18, 8), history.map { it["hour"] })
        Dart.call("sms_channel", "clearScheduleHistory")
        assertEquals(emptyList<Any>(), Dart.call("sms_channel", "getScheduleHistory").value)
    }

    @Test
    fun disabledEntryOrStaleAlarmSendsNothing() {
        Dart.start()
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(entry("a", "+989120000001", listOf(1)))))
        val alarm = alarm(100)
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(entry("a", "+989120000001", listOf(1), enabled = false))))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Sending the cancelled alarm's PendingIntent by hand sends nothing for the now-disabled
        // entry.
        alarm.operation!!.send()
        Dart.idle()
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentTextMessageParams)
        // an alarm id past the saved list
        Dart.context.sendBroadcast(Intent(Dart.context, ScheduledSmsReceiver::class.java)
            .setAction("com.melberex.optex.SCHEDULED_SMS").putExtra("alarmId", 142))
        Dart.idle()
        // An alarmId that matches no saved entry is ignored instead of sending.
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(3)).lastSentTextMessageParams)
    }

    @Test
    fun emptySyncClearsTheListAndStopsTheService() {
        Dart.start()
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(entry("a", "+989120000001", listOf(3)))))
        @Suppress("UNCHECKED_CAST")
        val saved = Dart.call("sms_channel", "getSchedulesFromNative").value as List<Map<String, Any>>
        // A missing startCommandType is saved as 0.
        assertEquals(0, saved[0]["startCommandType"])
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to emptyList<Any>()))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // An empty sync cancels every alarm, clears the saved list and stops the foreground
        // service.
        assertEquals(emptyList<Any>(), Dart.call("sms_channel", "getSchedulesFromNative").value)
        assertEquals(ScheduleForegroundService::class.java.name, shadowOf(Dart.context as android.app.Application).nextStoppedService.component!!.className)
    }

    @Test
    fun entryWithoutIsEnabledIsArmed() {
        Dart.start()
        // Without the isEnabled key the entry is still armed for weekday 1.
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(entry("a", "+989120000001", listOf(1)) - "isEnabled")))
        assertEquals(listOf(100, 101), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
    }

    @Test
    fun unreadableHistoryReadsAsEmpty() {
        Dart.start()
        // commit writes synchronously, so the corrupt JSON is in place before the read, which then
        // yields an empty list rather than an error.
        Dart.context.getSharedPreferences("scheduled_sms_prefs", Context.MODE_PRIVATE).edit().putString("schedule_history", "{broken").commit()
        assertEquals(emptyList<Any>(), Dart.call("sms_channel", "getScheduleHistory").value)
    }
}
