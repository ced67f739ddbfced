/*
 * Exercises the reminder side of assistant_insights_channel. sync takes a JSON array of devices as
 * a string and arms one alarm per reminder, keyed by the reminder id in the intent. Firing either
 * posts a notification or records a suppression in ReminderScheduler's stored states. The helpers
 * build device JSON around a reminder 30 minutes ahead, move the shadow clock to an alarm's
 * trigger time and read back the last outcome. Snooze, skip, tapping the notification and the
 * settings methods are checked against the alarms and intents they produce.
 */
package app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import app.alarm.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val alarms get() = shadowOf(Dart.context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(Dart.context.getSystemService(NotificationManager::class.java))
    /**
     * Minute of the day 30 minutes from now, wrapped past midnight: at 23:45 it is 1425 + 30 =
     * 1455, and 1455 % 1440 = 15.
     */
    private val minute = Calendar.getInstance().apply { timeInMillis = Dart.now() }.let { it.get(Calendar.HOUR_OF_DAY) * 60 + it.get(Calendar.MINUTE) + 30 } % 1440

    /**
     * Granted before each test, so sync reports notifications as true.
     */
    @Before
    fun allowNotifications() = shadowOf(Dart.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * extra is spliced into the device object before reminders, and every reminder runs on all
     * seven weekdays with the activate action.
     */
    private fun device(id: String, extra: String = "", at: Int = minute) =
        """{"id":"$id","name":"Home $id","phone":"0912000000$id"$extra,"reminders":[{"id":"r$id","enabled":true,"minute":$at,"weekdays":[1,2,3,4,5,6,7],"action":"activate"}]}"""

    private fun alarm(id: String) = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("id") == id }

    private fun fire(id: String) {
        // Advances the clock to the trigger time, never backwards, so the receiver sees the alarm
        // as due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(maxOf(0L, alarm(id).triggerAtTime - Dart.now())))
        alarms.fireAlarm(alarm(id))
        Dart.idle()
    }

    private fun outcome(id: String) = ReminderScheduler.loadStates(Dart.context).getJSONObject(id).getString("lastOutcome")

    @Test
    fun reminderNotifiesAndOpensTheAppAtItsTarget() {
        val activity = Dart.start()
        assertEquals(mapOf("notifications" to true, "exact" to false), Dart.call("assistant_insights_channel", "sync", "[${device("1")}]").value)
        val due = alarm("r1").triggerAtTime
        // Fired while the clock is still about 30 minutes early, so no notification is posted and
        // the alarm keeps its trigger time.
        alarms.fireAlarm(alarm("r1"))
        Dart.idle()
        assertNull(notifications.getNotification("r1", 1))
        assertEquals(due, alarm("r1").triggerAtTime)

        fire("r1")
        val notification = notifications.getNotification("r1", 1)
        assertEquals("پیشنهاد آنی", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.contains("Home 1"))
        assertEquals("delivered", outcome("r1"))
        // After a delivered firing the next alarm is exactly one day later, since all weekdays are
        // set.
        assertEquals(due + 24 * 3600_000L, alarm("r1").triggerAtTime)

        val dart = Dart.handle("assistant_insights_channel")
        // Opening the notification's content intent makes the native side call navigationPending
        // on Dart.
        activity.onNewIntent(shadowOf(notification.contentIntent).savedIntent)
        assertEquals(listOf("navigationPending"), dart.map { it.method })
        val target = mapOf("deviceId" to "1", "reminderId" to "r1")
        assertEquals(target, Dart.call("assistant_insights_channel", "pendingNavigation").value)
        // pendingNavigation only reads the target, while consumeNavigation returns it once and
        // then null.
        assertEquals(target, Dart.call("assistant_insights_channel", "consumeNavigation").value)
        assertNull(Dart.call("assistant_insights_channel", "consumeNavigation").value)
    }

    @Test
    fun recentVerificationOrAScheduleSuppressesTheReminder() {
        Dart.start()
        // Device 1 was verified just now with the same action as its reminder.
        val verified = ""","verifiedAt":${Dart.now()},"verifiedAction":"activate""""
        // Device 2's schedule starts the same action at minute + 10, nine minutes after its
        // reminder at minute + 1.
        val scheduled = ""","schedules":[{"enabled":true,"startAction":"activate","startMinute":${(minute + 10) % 1440},"weekdays":[1,2,3,4,5,6,7],"repeat":true}]"""
        Dart.call("assistant_insights_channel", "sync", "[${device("1", verified)},${device("2", scheduled, (minute + 1) % 1440)}]")
        fire("r1")
        fire("r2")
        assertEquals(0, notifications.activeNotifications.size)
        assertEquals("suppressed" to "suppressed", outcome("r1") to outcome("r2"))
    }

    @Test
    fun snoozeAndSkipReArmTheReminder() {
        Dart.start()
        Dart.call("assistant_insights_channel", "sync", "[${device("1")}]")
        val due = alarm("r1").triggerAtTime
        Dart.call("assistant_insights_channel", "snooze", "r1")
        // Snooze re-arms the reminder 15 minutes from now, and skip then jumps to the day after
        // the original due time.
        assertEquals(Dart.now() + 15 * 60_000L, alarm("r1").triggerAtTime)
        Dart.call("assistant_insights_channel", "skip", "r1")
        assertEquals(due + 24 * 3600_000L, alarm("r1").triggerAtTime)
        // Syncing an empty array cancels every alarm and empties the stored states.
        Dart.call("assistant_insights_channel", "sync", "[]")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("{}", ReminderScheduler.loadStates(Dart.context).toString())
    }

    @Test
    fun settingsScreensAndBadArguments() {
        Dart.start()
        val app = shadowOf(Dart.context as Application)
        Dart.call("assistant_insights_channel", "exactSettings")
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, app.nextStartedActivity.action)
        Dart.call("assistant_insights_channel", "notificationSettings")
        assertEquals("assistant_routines", app.nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        // A list instead of a JSON string is refused with this error code.
        assertEquals("assistant_reminders", Dart.call("assistant_insights_channel", "sync", listOf<Any>()).errorCode)
        assertTrue(Dart.call("assistant_insights_channel", "unknown").notImplemented)
    }
}
