/*
 * Drives the battery test through battery_test_channel and battery_test_events, as Dart would.
 * Activation starts a foreground service and sets a timeout alarm. Voltage SMS from the tracked
 * phone become samples. Deactivation or the alarm ends the test. Each test calls Dart.start first,
 * and time moves only through ShadowSystemClock, which the app's clock follows.
 */
package app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import com.melberex.optex.BatteryTestCompletionReceiver
import com.melberex.optex.BatteryTestForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BatteryTest {
    private val phone = "+989120000001"
    /**
     * Written as a getter, so each read takes the shadow of the AlarmManager in the current
     * application.
     */
    private val alarms get() = shadowOf(Dart.context.getSystemService(AlarmManager::class.java))

    /**
     * Runs before every test, so code that checks POST_NOTIFICATIONS finds it granted.
     */
    @Before
    fun allowNotifications() = shadowOf(Dart.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Sends an empty sample list. Tests pass an earlier startedAt to make the test look as if it
     * has already been running that long.
     */
    private fun activate(startedAt: Long = Dart.now()): Reply = Dart.call(
        "battery_test_channel", "activateBatteryTracking",
        mapOf("deviceId" to "d1", "deviceName" to "Home", "normalizedPhone" to phone, "startedAtMillis" to startedAt, "samples" to emptyList<Any>()),
    )

    @Suppress("UNCHECKED_CAST")
    private fun state() = Dart.call("battery_test_channel", "getBatteryTrackingState").value as Map<String, Any?>

    @Test
    fun voltageReportsGradeTheBattery() {
        Dart.start()
        val events = Dart.listen("battery_test_events")
        val startedAt = Dart.now()
        assertEquals(mapOf("foregroundServiceStarted" to true), activate(startedAt).value)
        // single() also asserts that exactly one alarm exists: the timeout, due 4 × 3,600,000 =
        // 14,400,000 ms after startedAt.
        val timeout = alarms.scheduledAlarms.single()
        assertEquals(startedAt + 4 * 3600_000L, timeout.triggerAtTime)
        assertEquals(BatteryTestCompletionReceiver::class.java.name, shadowOf(timeout.operation).savedIntent.component!!.className)
        assertEquals(BatteryTestForegroundService::class.java.name, shadowOf(Dart.context as Application).nextStartedService.component!!.className)

        // The repeated report and the report from another phone add no sample; only 12.4 and 9.6
        // are kept. Persian digits with the Arabic decimal mark read as 12.4.
        Dart.deliverSms(phone, "اپتکس ولتاژ باتری ۱۲٫۴")
        Dart.deliverSms(phone, "اپتکس ولتاژ باتری ۱۲٫۴")
        Dart.deliverSms("+989120000002", "اپتکس ولتاژ باتری 9.1")
        // 40 minutes pass, so the 9.6 V sample is received later than the first one.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(40))
        Dart.deliverSms(phone, "optex battery voltage 9.6 v")
        val state = state()
        assertEquals(listOf(12.4, 9.6), (state["samples"] as List<*>).map { (it as Map<*, *>)["voltage"] })
        assertEquals(1, state["healthStatus"])
        // Status stays 0 while the test runs.
        assertEquals(0, state["status"])
        assertEquals(3, events.events.size)

        // The values Dart sends are stored as given (healthStatus 2, lock time 7), the status
        // becomes 1, and the timeout alarm is cancelled.
        Dart.call("battery_test_channel", "deactivateBatteryTracking", mapOf("healthStatus" to 2, "resultLockedAtMillis" to 7L))
        assertEquals(listOf<Any>(1, 2, 7L), state().let { listOf(it["status"], it["healthStatus"], it["resultLockedAtMillis"]) })
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals(1, (events.events.last() as Map<*, *>)["status"])
    }

    @Test
    fun timeoutAlarmFinishesTheTest() {
        Dart.start()
        val startedAt = Dart.now()
        activate(startedAt)
        // Listening after activation still yields one event at once, carrying the current status
        // 0.
        val events = Dart.listen("battery_test_events")
        assertEquals(0, (events.events.single() as Map<*, *>)["status"])
        // The sender is not the tracked phone, so the test ends with no samples.
        Dart.deliverSms("+989120000002", "اپتکس ولتاژ باتری 9.1")
        ShadowSystemClock.advanceBy(Duration.ofHours(4))
        // The alarm is fired by hand after the clock has moved the full 4 h; Dart.idle drains the
        // main looper before the last event is read.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        Dart.idle()
        val finished = events.events.last() as Map<*, *>
        // The ended test reports status 2, healthStatus 3, and endedAtMillis equal to startedAt +
        // 4 h.
        assertEquals(listOf(2, 3, startedAt + 4 * 3600_000L, emptyList<Any>()), listOf(finished["status"], finished["healthStatus"], finished["endedAtMillis"], finished["samples"]))
    }

    @Test
    fun runningTestPastFourHoursIsFinishedWhenRead() {
        Dart.start()
        // Started 5 h ago, past the 4 h limit, so reading the state alone already reports status
        // 2.
        activate(Dart.now() - 5 * 3600_000L)
        assertEquals(2, state()["status"])
        // A non-map argument is rejected with ARG_ERROR.
        assertEquals("ARG_ERROR", Dart.call("battery_test_channel", "activateBatteryTracking", "no map").errorCode)
    }

    @Test
    fun serviceShowsProgressAndOpensTheBatteryScreen() {
        val activity = Dart.start()
        // With no active test, a started service stops itself.
        val idle = Robolectric.buildService(BatteryTestForegroundService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)

        // Started 65 minutes ago, so the text shows 1 hour and 5 minutes, and the one kept sample
        // counts as 1 report.
        activate(Dart.now() - 65 * 60_000L)
        Dart.deliverSms(phone, "اپتکس ولتاژ باتری 12.5")
        val service = Robolectric.buildService(BatteryTestForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals(9002, shadowOf(service).lastForegroundNotificationId)
        val text = shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        assertEquals("1 گزارش دریافت شده - 1 ساعت و 5 دقیقه گذشته", text)
        // Sending the notification's content intent back to the activity sets a navigation flag.
        // "has" reports it without clearing it. The first "consume" returns true and clears it, so
        // the second returns false.
        activity.onNewIntent(shadowOf(shadowOf(service).lastForegroundNotification.contentIntent).savedIntent)
        assertEquals(true, Dart.call("battery_test_channel", "hasBatteryNotificationNavigation").value)
        assertEquals(true, Dart.call("battery_test_channel", "consumeBatteryNotificationNavigation").value)
        assertEquals(false, Dart.call("battery_test_channel", "consumeBatteryNotificationNavigation").value)
        // Deactivating also removes notification 9002.
        Dart.call("battery_test_channel", "deactivateBatteryTracking")
        assertNull(shadowOf(Dart.context.getSystemService(android.app.NotificationManager::class.java)).getNotification(9002))
    }
}
