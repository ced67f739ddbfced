/*
 * Checks what BOOT_COMPLETED does to state left from before. reboot() cancels every shadow alarm,
 * broadcasts the boot action, and drains the looper. After that, a running battery test is ended
 * and synced schedules get their alarms back. Activation here seeds samples with their own receive
 * times, so a test can start in the past with its history already in place.
 */
package app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.Intent
import com.melberex.optex.BatteryTestForegroundService
import com.melberex.optex.ScheduleForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootTest {
    private val alarmManager get() = Dart.context.getSystemService(AlarmManager::class.java)
    private val minute = 60_000L

    private fun activate(startedAt: Long, samples: List<Pair<Double, Long>>) = Dart.call(
        "battery_test_channel", "activateBatteryTracking",
        mapOf("deviceId" to "d1", "normalizedPhone" to "+989120000001", "startedAtMillis" to startedAt,
            "samples" to samples.map { mapOf("voltage" to it.first, "receivedAtMillis" to it.second) }),
    )

    /** The system forgets every alarm on reboot, then sends BOOT_COMPLETED. */
    private fun reboot() {
        // Each alarm is cancelled by its PendingIntent, so afterwards only alarms set by the boot
        // handling remain.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        Dart.context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Dart.context.packageName))
        // The broadcast is handled on the main looper, so idle() runs it before the caller reads
        // state.
        Dart.idle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun state() = Dart.call("battery_test_channel", "getBatteryTrackingState").value as Map<String, Any?>

    @Test
    fun bootEndsAnInterruptedTestAndReArmsTheSchedules() {
        Dart.start()
        // Syncs one enabled schedule, whose alarms must be set again after the reboot.
        Dart.call("sms_channel", "syncScheduleAlarms", mapOf("schedules" to listOf(mapOf("phone" to "0912", "weekDays" to listOf(1), "isEnabled" to true))))
        val start = Dart.now() - 60 * minute
        // The test started 60 min ago, with 12.4 V at +10, 9.5 V at +50 and 9.1 V at +55. After
        // boot it shows status 1 and healthStatus 1, with the result locked at the 9.5 V sample's
        // time, start + 50 min.
        activate(start, listOf(12.4 to start + 10 * minute, 9.5 to start + 50 * minute, 9.1 to start + 55 * minute))
        reboot()
        val state = state()
        assertEquals(listOf<Any>(1, 1, start + 50 * minute), listOf(state["status"], state["healthStatus"], state["resultLockedAtMillis"]))
        // The alarms are compared by request code, sorted so the order they were set in does not
        // matter.
        assertEquals(listOf(100, 101, 4904), shadowOf(alarmManager).scheduledAlarms.map { shadowOf(it.operation).requestCode }.sorted())
        // The battery service is stopped once boot ends the test.
        assertEquals(BatteryTestForegroundService::class.java.name, shadowOf(Dart.context as Application).nextStoppedService.component!!.className)
    }

    @Test
    fun bootExpiresAnOldTestAndLeavesAFinishedOne() {
        Dart.start()
        // Five hours old, so boot expires it: status 2, healthStatus 3, ended at start + 4 h even
        // though it has a sample at +1 min.
        val start = Dart.now() - 5 * 60 * minute
        activate(start, listOf(12.0 to start + minute))
        reboot()
        assertEquals(listOf<Any>(2, 3, start + 4 * 60 * minute), state().let { listOf(it["status"], it["healthStatus"], it["endedAtMillis"]) })
        // A second boot leaves the finished test at status 2 and sets no alarms.
        reboot()
        assertEquals(2, state()["status"])
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    @Test
    fun scheduleServiceShowsItsOngoingNotification() {
        // The service is started with no test or schedule state, yet it still goes foreground with
        // id 9001 and its fixed title.
        val service = Robolectric.buildService(ScheduleForegroundService::class.java).create().startCommand(0, 1).get()
        assertEquals(9001, shadowOf(service).lastForegroundNotificationId)
        assertEquals("زمان\u200cبندی هوشمند فعال است", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    }
}
