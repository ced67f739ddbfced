/*
 * Follows an owner-command SMS from delivery to storage. A device synced through
 * assistant_insights_channel supplies the phone to match. An SMS from that phone that reads as an
 * owner command is stored as a pending report and announced to Dart. Its verification is kept when
 * a later sync carries an older one. The second test checks the cap of 100 stored reports and that
 * applyVerification ignores an older timestamp.
 */
package app

import app.alarm.OwnerCommandReportStore
import app.alarm.ReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OwnerReportTest {
    @Test
    fun ownerCommandSmsIsStoredAppliedAndReported() {
        Dart.start()
        // The device phone has spaces and no international prefix, yet it still matches the
        // international sender below.
        Dart.call("assistant_insights_channel", "sync", """[{"id":"d1","name":"Home","phone":"0912 000 0001","reminders":[]}]""")
        // From here on, records every call the app makes on sms_channel.
        val dart = Dart.handle("sms_channel")
        // An SMS from an unknown sender is neither stored nor announced.
        Dart.deliverSms("+989120000009", "سلام")
        val report = "دزدگیر اپتکس غیرفعال شد با ریموت ۲"
        Dart.deliverSms("+989120000001", report)

        @Suppress("UNCHECKED_CAST")
        val reports = Dart.call("sms_channel", "getPendingOwnerCommandReports").value as List<Map<String, Any?>>
        // Only the device's SMS is kept, with the sender exactly as delivered.
        assertEquals(listOf("+989120000001" to report), reports.map { it["sender"] to it["message"] })
        // A single ownerCommandReportReceived call tells Dart about the report.
        assertEquals(listOf("ownerCommandReportReceived"), dart.map { it.method })
        // a later sync from Dart keeps the newer stored verification
        Dart.call("assistant_insights_channel", "sync", """[{"id":"d1","name":"Home","phone":"0912 000 0001","verifiedAt":1,"reminders":[]}]""")
        // The report's wording is stored as verifiedAction "deactivate".
        assertEquals("deactivate", ReminderScheduler.loadDevices(Dart.context).getJSONObject(0).getString("verifiedAction"))

        Dart.call("sms_channel", "clearPendingOwnerCommandReports")
        assertEquals(emptyList<Any>(), Dart.call("sms_channel", "getPendingOwnerCommandReports").value)
    }

    @Test
    fun onlyTheNewestHundredReportsAreKeptAndOnlyNewerVerificationsApply() {
        Dart.start()
        // Stores 101 reports, numbered 0 to 100 and padded with spaces; the 101st pushes out the
        // oldest.
        for (i in 0..100) OwnerCommandReportStore.INSTANCE.storeReport(Dart.context, "09120000001", " report $i ", i.toLong())
        val stored = OwnerCommandReportStore.loadPendingReports(Dart.context)
        assertEquals(100, stored.length())
        // The oldest one kept is report 1, stored trimmed, so the list runs oldest first.
        assertEquals("report 1", stored.getJSONObject(0).getString("message"))

        Dart.call("assistant_insights_channel", "sync", """[{"id":"d1","phone":"+989120000001","reminders":[]}]""")
        // Applied out of order: the 2000 ms verification lands first, and the later call with 1000
        // ms is ignored, leaving semi_active at 2000.
        ReminderScheduler.applyVerification(Dart.context, "09120000001", "نیمه فعال شد", 2000L)
        ReminderScheduler.applyVerification(Dart.context, "09120000001", "فعال شد", 1000L)
        val device = ReminderScheduler.loadDevices(Dart.context).getJSONObject(0)
        assertEquals("semi_active" to 2000L, device.getString("verifiedAction") to device.getLong("verifiedAt"))
    }
}
