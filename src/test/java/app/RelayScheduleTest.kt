/*
 * Drives relay schedules through sms_channel's setRelaySchedules and checks the alarms that get
 * armed, the SMS each alarm sends and the calls made back on the channel. Each test syncs a list
 * of entry maps, fires alarms through the Robolectric AlarmManager shadow and idles before
 * asserting. A later sync replaces the earlier one and cancels its alarms.
 */
package app

import android.app.AlarmManager
import android.telephony.SmsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RelayScheduleTest {
    private val alarms get() = shadowOf(Dart.context.getSystemService(AlarmManager::class.java))

    /**
     * Builds one entry map. startSecond 90 is out of range on purpose, and simId 4 is the
     * subscription whose SmsManager the tests inspect.
     */
    private fun relay(id: String, phone: String, weekDays: List<Int>, enabled: Boolean = true) = mapOf(
        "id" to id, "phone" to phone, "password" to "55", "simId" to 4, "relayNumber" to 2, "weekDays" to weekDays,
        "startHour" to 6, "startMinute" to 15, "startSecond" to 90, "endHour" to 7, "endMinute" to 0,
        "repeatWeekly" to true, "isEnabled" to enabled,
    )

    /**
     * Fails unless exactly one scheduled alarm carries this request code.
     */
    private fun alarm(requestCode: Int) = alarms.scheduledAlarms.single { shadowOf(it.operation).requestCode == requestCode }

    @Test
    fun relaySchedulesSwitchTheRelayWhenTheAlarmsFire() {
        Dart.start()
        val dart = Dart.handle("sms_channel")
        Dart.call("sms_channel", "setRelaySchedules", listOf(relay("r1", "+989120000003", listOf(4)), relay("r2", "+989120000004", listOf(1))))
        // The codes fit 5000 + 14 × entry index + 2 × (weekday − 1), with the next code for the
        // end alarm: r1 on weekday 4 gives 5006 and 5007, and r2 on weekday 1 gives 5014 and 5015.
        assertEquals(listOf(5006, 5007, 5014, 5015), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
        val start = alarm(5006)
        // a second of 90 is held at 59
        assertEquals(59_000L, start.triggerAtTime % 60_000L)

        alarms.fireAlarm(start)
        Dart.idle()
        val sms = shadowOf(SmsManager.getSmsManagerForSubscriptionId(4))
        assertEquals("+989120000003", sms.lastSentTextMessageParams.destinationAddress)
        assertEquals("*55*20*2*on#", sms.lastSentTextMessageParams.text)
        // Firing the start alarm re-arms the same code exactly one week later and makes no call to
        // Dart yet.
        assertEquals(start.triggerAtTime + 7 * 24 * 3600_000L, alarm(5006).triggerAtTime)
        assertTrue(dart.isEmpty())

        alarms.fireAlarm(alarm(5007))
        Dart.idle()
        assertEquals("*55*20*2*off#", sms.lastSentTextMessageParams.text)
        // Only the end alarm reports back, marking r1's weekday as sent.
        assertEquals("markRelayDayAsSent", dart.single().method)
        assertEquals(mapOf("id" to "r1", "weekday" to 4), dart.single().arguments)
    }

    @Test
    fun disabledEntryOrBlankPhoneSendsNothing() {
        Dart.start()
        Dart.call("sms_channel", "setRelaySchedules", listOf(relay("r1", " ", listOf(2))))
        // A blank phone still arms the alarm, and only the firing sends nothing.
        val blank = alarm(5002)
        alarms.fireAlarm(blank)
        Dart.idle()
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(4)).lastSentTextMessageParams)

        Dart.call("sms_channel", "setRelaySchedules", listOf(relay("r1", "+989120000003", listOf(2), enabled = false)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Sending the cancelled alarm's PendingIntent by hand still sends nothing once the entry
        // is disabled.
        blank.operation!!.send()
        Dart.idle()
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(4)).lastSentTextMessageParams)

        Dart.call("sms_channel", "setRelaySchedules", emptyList<Any>())
        // An empty list removes the stored list key rather than saving an empty one.
        assertNull(Dart.context.getSharedPreferences("relay_schedule_prefs", 0).getString("relay_schedule_list", null))
    }

    @Test
    fun entryWithoutIsEnabledIsArmed() {
        Dart.start()
        // With the isEnabled key removed the entry is still armed, so a missing flag counts as
        // enabled.
        Dart.call("sms_channel", "setRelaySchedules", listOf(relay("r1", "+989120000003", listOf(2)) - "isEnabled"))
        assertEquals(listOf(5002, 5003), alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
    }
}
