/*
 * Calls the parsing rules directly, without starting the app. It covers voltages read from Persian
 * or Latin report text, which texts count as owner commands, and when a device's schedule matches
 * an action at a given time.
 */
package app

import app.alarm.OwnerCommandReportStore.isOwnerCommand
import app.alarm.ReminderScheduler
import app.alarm.VoltageParser.parseVoltage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ParsingTest {
    @Test
    fun voltageIsReadFromPersianAndLatinReports() {
        // Persian digits with the Arabic decimal mark, Arabic-Indic digits and a comma decimal all
        // parse, and the keywords may appear in any order.
        assertEquals(12.6, parseVoltage("اپتکس ولتاژ باتری ۱۲٫۶")!!, 0.0)
        assertEquals(11.8, parseVoltage("باتری اپتکس ولت ١١.٨")!!, 0.0)
        assertEquals(12.6, parseVoltage("Optex battery voltage 12,6 V")!!, 0.0)
        // A number before the voltage word is passed over, and the 12.6 after it is taken.
        assertEquals(12.6, parseVoltage("optex battery 45 voltage 12.6")!!, 0.0)
        // Without the battery word nothing is read, and 99 gives null as well.
        assertNull(parseVoltage("optex voltage 12.6"))
        assertNull(parseVoltage("optex battery voltage 99"))
    }

    @Test
    fun ownerCommandNeedsBrandStatusAndOneDigitNumberWithoutVoltage() {
        // Accepts the Arabic letter forms of the same words, a Latin brand word, doubled spaces
        // and a zero-width non-joiner.
        assertTrue(isOwnerCommand("دزدگیر اپتکس فعال شد با شماره حافظه ۳"))
        assertTrue(isOwnerCommand("دزدگير اپتكس غيرفعال شد با ريموت 1"))
        assertTrue(isOwnerCommand("OPTEX  نیمه\u200cفعال شد با  ریموت 3"))
        // A two-digit number, a missing status phrase, or voltage text each make the SMS not a
        // command.
        assertFalse(isOwnerCommand("اپتکس فعال شد با ریموت 10"))
        assertFalse(isOwnerCommand("اپتکس با ریموت 2"))
        assertFalse(isOwnerCommand("اپتکس فعال شد با ریموت 2 ولتاژ باتری 12.5"))
    }

    @Test
    fun scheduleMatchesWithinFifteenMinutesAcrossMidnightUnlessAlreadySent() {
        val day = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 16, 12, 0, 0) }
        val weekday = ReminderScheduler.toIsoWeekday(day)
        // Builds a schedule that starts at minute 1435 = 23 × 60 + 55, i.e. 23:55, on the test
        // day's ISO weekday and ends at minute 360, i.e. 06:00.
        fun device(repeat: Boolean, sent: String, enabled: Boolean = true) = JSONObject(
            """{"schedules":[{"enabled":$enabled,"startAction":"activate","startMinute":1435,"endAction":"deactivate","endMinute":360,
            "weekdays":[$weekday],"repeat":$repeat,"sentDays":[$sent]}]}"""
        )
        // Times fall on the next day, so 00:05 is 10 minutes after a 23:55 start that crossed
        // midnight.
        fun at(hour: Int, minute: Int) = (day.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.timeInMillis

        assertTrue(ReminderScheduler.matchesSchedule(device(false, ""), "activate", at(0, 5)))
        // 00:20 is 25 minutes after the start, beyond the 15-minute window, so it does not match.
        assertFalse(ReminderScheduler.matchesSchedule(device(false, ""), "activate", at(0, 20)))
        assertFalse(ReminderScheduler.matchesSchedule(device(false, ""), "deactivate", at(6, 0)))
        // A non-repeating schedule whose weekday is already in sentDays is skipped; with repeat
        // true, the same sentDays does not block it.
        assertFalse(ReminderScheduler.matchesSchedule(device(false, "$weekday"), "activate", at(0, 5)))
        assertTrue(ReminderScheduler.matchesSchedule(device(true, "$weekday"), "activate", at(0, 5)))
        // A disabled schedule never matches.
        assertFalse(ReminderScheduler.matchesSchedule(device(false, "", enabled = false), "activate", at(0, 5)))
    }
}
