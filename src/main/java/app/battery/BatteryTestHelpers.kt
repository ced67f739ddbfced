/*
 * Runs a four-hour battery test whose state is one JSON object stored under the "state" key of the
 * battery_test_prefs preferences. loadState and saveState read and write that object.
 * recordVoltageSample adds readings from an SMS sender whose number normalizes to the stored one,
 * and finishIfExpired closes the test once four hours have passed since its start.
 * scheduleTestTimeout and cancelTestTimeout share request code 4904, so both address the same
 * completion alarm, and restoreState re-arms that alarm and the foreground service after a
 * restart. State is turned into a map by toSampleMap for sampleListener. The remaining members are
 * standalone static helpers: byte, hex and MAC routines, font-metadata and emoji-provider lookup,
 * and key-dispatch and text shims for older Android versions.
 */
package app.battery

import F.Y_2


import L1.n_2
import L1.v_2

import N.h_2
import N.l_2

import Q1.s_2

import R.c_2
import R.r_2

import S.b_2

import app.alarm.BatteryTestNotificationState
import compat.ForegroundStarter
import io.flutter.plugin.common.EventChannel

import androidx.core.view.KeyEventDispatcher
import androidx.core.view.ViewCompat
import androidx.core.view.ViewCompat.UnhandledKeyEventManager
import androidx.core.widget.TextViewCompat.OreoCallback

import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.icu.text.DecimalFormatSymbols
import android.os.Build
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.util.SparseArray
import android.view.ActionMode
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.widget.EdgeEffect
import android.widget.TextView

import com.melberex.optex.BatteryTestCompletionReceiver
import com.melberex.optex.BatteryTestForegroundService
import com.melberex.optex.MainActivity
import com.melberex.optex.RelayScheduledSmsReceiver

import java.io.Closeable
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.PrecomputedTextCompat

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Abstract callback base over Y_2: b and c are no-op overrides, and subclasses must supply the
 * failure, result and state handlers.
 */
abstract class BatteryTestHelpers : Y_2 {

    /**
     * Defaults to a no-op, so subclasses override it only when they need the flag.
     */
    open fun onFlagChanged(flag: Boolean) {}

    override fun b() {}

    override fun c() {}

    abstract fun onFailure(throwable: Throwable)

    abstract fun onResult(result: B0.f_2)

    abstract fun onStateChanged(state: Boolean)

    companion object {

        // Set to true after the first attempt to find onMenuKeyEvent, even when that attempt
        // failed, so the reflection lookup runs at most once per process.
        @JvmField
        var menuMethodLookedUp: Boolean = false

        // Cached result of that lookup; it stays null when the action bar class has no such
        // method, and dispatchKeyEventCompat then skips the menu-key path.
        @JvmField
        var onMenuKeyEventMethod: Method? = null

        // Marks that the reflective lookup of Dialog's key-listener field has run, whether or not
        // it succeeded.
        @JvmField
        var dialogListenerLookedUp: Boolean = false

        // Accessible handle to Dialog's private key-listener field, or null when the field could
        // not be found.
        @JvmField
        var dialogKeyListenerField: Field? = null

        // Sink for state maps; recordVoltageSample sends to it only while it is non-null, and any
        // code that clears it stops those updates.
        @JvmField
        var sampleListener: EventChannel.EventSink? = null

        // Removes every character except digits and '+' and then forces a +98 prefix. Examples:
        // "0912 345 6789" becomes "09123456789" and then "+989123456789"; "0098912..." becomes
        // "+98912..."; "98912..." gets a leading '+'; bare "912..." becomes "+98912...". Input
        // that already starts with '+' is returned unchanged, and an empty result stays empty
        // because "[0-9]+" needs at least one digit.
        @JvmStatic
        fun normalizePhone(raw: String): String {
            var p = raw.replace(Regex("[^0-9+]"), "")
            // The order of the checks matters: "0098" must be tested before the single-"0" rule,
            // or "0098..." would become "+98098...".
            if (p.startsWith("0098")) p = "+98" + p.substring(4)
            else if (p.startsWith("98") && !p.startsWith("+")) p = "+$p"
            else if (p.startsWith("0")) p = "+98" + p.substring(1)
            else if (p.matches(Regex("[0-9]+"))) p = "+98$p"
            return p
        }

        // Returns the pull distance that was consumed. On Android 12+ the platform reports it; on
        // older versions the whole delta is reported as consumed.
        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                effect.onPullDistance(deltaDistance, displacement)
            } else {
                effect.onPull(deltaDistance, displacement)
                deltaDistance
            }
        }

        // Walks an sfnt-style font header to the meta table and then to a data map with one of two
        // accepted tags, and throws IOException when neither the table nor such a map is found.
        @JvmStatic
        @Throws(IOException::class)
        fun readMetadata(buffer: MappedByteBuffer): b_2 {
            // Works on a duplicate, so moving its position and byte order does not disturb the
            // caller's buffer; the buffer it returns in the table shares content with the
            // original.
            val byteBuffer = buffer.duplicate()
            byteBuffer.order(ByteOrder.BIG_ENDIAN)
            // Skips the 4-byte version field that comes before the table count.
            byteBuffer.position(byteBuffer.position() + 4)
            val numTables = byteBuffer.short.toInt() and 0xFFFF
            // A table count above 100 is treated as a corrupt header, which also bounds the loop
            // below.
            if (numTables > 100) {
                throw IOException("Cannot read metadata.")
            }
            // Skips the three 16-bit search fields that follow the table count.
            byteBuffer.position(byteBuffer.position() + 6)
            var offsetMeta: Long = -1L
            // Each table record is 16 bytes: tag, a 4-byte field that is skipped, the offset read
            // below, and a 4-byte field that is skipped.
            for (i in 0 until numTables) {
                val tag: Int = byteBuffer.getInt()
                byteBuffer.position(byteBuffer.position() + 4)
                // Offsets are masked to unsigned 32-bit so that a high bit does not turn them
                // negative.
                val offset = byteBuffer.getInt().toLong() and 0xFFFFFFFFL
                byteBuffer.position(byteBuffer.position() + 4)
                // "meta" table tag
                if (1835365473 == tag) {
                    offsetMeta = offset
                    break
                }
            }
            // offsetMeta stays -1 when no record matched, and that case falls through to the
            // exception.
            if (offsetMeta != -1L) {
                val b = byteBuffer.position()
                // Subtracting the current position and then adding it back puts the buffer exactly
                // at offsetMeta.
                byteBuffer.position(byteBuffer.position() + (offsetMeta - b).toInt())
                // Skips 12 header bytes of the meta table to reach the data-map count.
                byteBuffer.position(byteBuffer.position() + 12)
                val count = byteBuffer.getInt().toLong() and 0xFFFFFFFFL
                var i = 0
                // Each data map is 12 bytes: tag, offset and a length that is read and ignored;
                // maps with other tags are skipped.
                while (i < count) {
                    val tag = byteBuffer.getInt()
                    val offset = byteBuffer.getInt().toLong() and 0xFFFFFFFFL
                    byteBuffer.getInt()
                    if (1164798569 != tag && 1701669481 != tag) {
                        i++
                        continue
                    }
                    // Data-map offsets are measured from the start of the meta table, so
                    // offsetMeta is added to them.
                    val absoluteOffset = offset + offsetMeta
                    byteBuffer.position(absoluteOffset.toInt())
                    val table = b_2()
                    // The data after this point is read little-endian, and the buffer handed to
                    // the table keeps that order.
                    byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                    // i2 is the data start plus the little-endian int stored there, and it goes
                    // into field a. For example, at position 1000 holding 12, i2 is 1012.
                    val i2 = byteBuffer.getInt(byteBuffer.position()) + byteBuffer.position()
                    table.d = byteBuffer
                    table.a = i2
                    // b is i2 minus the int stored at i2, and c is the short read at b. For
                    // example, if 1012 holds 8, b is 1004.
                    val i3 = i2 - byteBuffer.getInt(i2)
                    table.b = i3
                    table.c = byteBuffer.getShort(i3).toInt()
                    return table
                }
            }
            throw IOException("Cannot read metadata.")
        }

        // Does anything only for status 0. Once now reaches startedAtMillis plus 14,400,000 ms (4
        // h), or when force is set, it marks the test as status 2.
        @JvmStatic
        fun finishIfExpired(context: Context, state: JSONObject, nowMillis: Long, force: Boolean) {
            if (state.optInt("status", -1) == 0) {
                // a test runs for four hours
                val deadline = state.getLong("startedAtMillis") + 14400000L
                // A forced finish still records the four-hour deadline as endedAtMillis, not
                // nowMillis.
                if (force || nowMillis >= deadline) {
                    state.put("status", 2)
                    // A health rating already set by a low-voltage reading is kept; only an
                    // unrated test gets 3, locked at the deadline.
                    if (state.isNull("healthStatus")) {
                        state.put("healthStatus", 3)
                        state.put("resultLockedAtMillis", deadline)
                    }
                    state.put("endedAtMillis", deadline)
                    // The finished state is saved first, and only then are the alarm cancelled and
                    // the service stopped, so the stored state is already final during those
                    // calls.
                    saveState(context, state)
                    cancelTestTimeout(context)
                    stopTestForegroundService(context)
                }
            }
        }

        // Replaces the whole stored JSON; apply() writes in the background, while reads in the
        // same process see the new value at once.
        @JvmStatic
        fun saveState(context: Context, state: JSONObject) {
            context.getSharedPreferences("battery_test_prefs", 0).edit().putString("state", state.toString()).apply()
        }

        // Arms the completion alarm four hours after the start time. Request code 4904 with
        // FLAG_UPDATE_CURRENT means a repeat call replaces the pending alarm instead of adding a
        // second one.
        @JvmStatic
        fun scheduleTestTimeout(context: Context, startedAtMillis: Long) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The intent must be built the same way as in cancelTestTimeout (same receiver, same
            // code, no extras), or the cancel would not match this alarm.
            val pi = PendingIntent.getBroadcast(
                context,
                4904,
                Intent(context, BatteryTestCompletionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val triggerAtMillis = startedAtMillis + 14400000L
            try {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            } catch (e: SecurityException) {
                // exact alarms not permitted, fall back to an inexact one
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi)
            }
        }

        // Schedules one user-visible alarm-clock entry that, at triggerAtMillis, broadcasts the
        // relay action carrying relayAlarmId.
        @JvmStatic
        fun scheduleOne(
            context: Context,
            alarmManager: AlarmManager,
            id: Int,
            triggerAtMillis: Long
        ) {
            // The broadcast's request code is id, so calls with different ids keep separate
            // alarms, and a repeat id replaces its earlier alarm.
            val intent = Intent(context, RelayScheduledSmsReceiver::class.java)
            intent.action = "com.melberex.optex.RELAY_SCHEDULED_SMS"
            intent.putExtra("relayAlarmId", id)
            val pi = PendingIntent.getBroadcast(
                context,
                id,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val clockIntent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // The show intent uses 60000 + id (id 3 gives 60003), a distinct code per id that
            // opens MainActivity when the user taps the alarm-clock entry.
            val clockPi = PendingIntent.getActivity(
                context,
                60000 + id,
                clockIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // setAlarmClock is used here rather than setExact*, so the alarm is shown to the user
            // as an upcoming alarm clock.
            alarmManager.setAlarmClock(
                AlarmManager.AlarmClockInfo(triggerAtMillis, clockPi),
                pi
            )
            android.util.Log.d(
                "RelayScheduleAlarmHelper",
                "scheduleOne: id=$id at ${formatTimestamp(triggerAtMillis)}"
            )
        }

        // Sets the distance from the view's top to the first baseline. Negative values throw.
        @JvmStatic
        fun setFirstBaselineToTopHeight(textView: TextView, firstBaselineToTopHeight: Int) {
            if (firstBaselineToTopHeight < 0) {
                throw IllegalArgumentException()
            }
            if (Build.VERSION.SDK_INT >= 28) {
                textView.firstBaselineToTopHeight = firstBaselineToTopHeight
                return
            }
            // Below API 28 this is done with top padding. top is negative, so with top -30 and a
            // request of 40 the padding becomes 10; requests of 30 or less leave the padding
            // unchanged.
            val fontMetrics = textView.paint.fontMetricsInt
            val top = if (textView.includeFontPadding) fontMetrics.top else fontMetrics.ascent
            if (firstBaselineToTopHeight > Math.abs(top)) {
                textView.setPadding(
                    textView.paddingLeft,
                    firstBaselineToTopHeight + top,
                    textView.paddingRight,
                    textView.paddingBottom
                )
            }
        }

        // Has no SDK branch: it always uses bottom padding.
        @JvmStatic
        fun setLastBaselineToBottomHeight(textView: TextView, lastBaselineToBottomHeight: Int) {
            if (lastBaselineToBottomHeight < 0) {
                throw IllegalArgumentException()
            }
            val fontMetrics = textView.paint.fontMetricsInt
            val bottom = if (textView.includeFontPadding) fontMetrics.bottom else fontMetrics.descent
            // bottom is positive, so with bottom 8 and a request of 40 the padding becomes 32;
            // requests of 8 or less leave the padding unchanged.
            if (lastBaselineToBottomHeight > Math.abs(bottom)) {
                textView.setPadding(
                    textView.paddingLeft,
                    textView.paddingTop,
                    textView.paddingRight,
                    lastBaselineToBottomHeight - bottom
                )
            }
        }

        // Returns true only when the start call returned without throwing.
        @JvmStatic
        fun startTestForegroundService(context: Context): Boolean {
            val sdk = Build.VERSION.SDK_INT
            // On Android 13+ the service starts only if POST_NOTIFICATIONS is granted
            // (checkSelfPermission returns 0); otherwise it returns false without trying.
            if (sdk < 33 || context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0) {
                try {
                    val intent = Intent(context, BatteryTestForegroundService::class.java)
                    // From API 26 the start goes through ForegroundStarter; older versions use a
                    // plain startService.
                    if (sdk >= 26) {
                        ForegroundStarter.startForegroundService(context, intent)
                    } else {
                        context.startService(intent)
                    }
                    return true
                } catch (e: Exception) {
                    Log.e("BatteryTestForeground", "Unable to start battery-test foreground service", e)
                    return false
                }
            }
            return false
        }

        // Builds a coroutine from block with the given receiver and completion, intercepts it and
        // passes it with Unit to Q1.a_2.g.
        @JvmStatic
        fun runCoroutineBlock(block: Function2<Any?, Any?, Any?>, receiver: Continuation<Any?>, completion: Continuation<Any?>) {
            try {
                val continuation = (block as suspend Any?.() -> Any?).createCoroutineUnintercepted(receiver, completion).intercepted()
                Q1.a_2.g(Unit, continuation)
            } catch (t: Throwable) {
                // A failure while creating or starting the coroutine is first delivered to
                // completion and then rethrown, so both the caller and completion see it.
                completion.resumeWith(Result.failure(t))
                throw t
            }
        }

        // Runs block on the current thread without dispatching and returns either the value,
        // COROUTINE_SUSPENDED, or a thrown failure.
        @JvmStatic
        fun runBlockUndispatched(coroutine: s_2, receiver: s_2, block: Function2<Any?, Any?, Any?>): Any? {
            // A throw from block is not rethrown here; it is wrapped in n_2 so it goes through
            // coroutine.K like a normal result.
            val result: Any? = try {
                block(receiver, coroutine)
            } catch (e: Throwable) {
                n_2(e, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            // K's answer decides the outcome: v_2.d is reported as suspended, an n_2 has its field
            // a thrown, and anything else is passed through v_2.l.
            val state = coroutine.K(result)
            if (state === v_2.d) {
                return COROUTINE_SUSPENDED
            }
            if (state is n_2) {
                throw state.a
            }
            return v_2.l(state)
        }

        // Stops the test service and also removes notification 9002, so the notification is
        // cleared even if the service did not remove it.
        @JvmStatic
        fun stopTestForegroundService(context: Context) {
            context.stopService(Intent(context, BatteryTestForegroundService::class.java))
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancel(9002)
        }

        // Writes the low 32 bits of value into four bytes at pos, low byte first; 0x01020304 gives
        // 04 03 02 01. Higher bits are dropped, and pos+3 must be inside data.
        @JvmStatic
        fun writeLeInt(data: ByteArray, value: Long, pos: Int) {
            var v = value
            for (i in 0 until 4) {
                data[pos + i] = (v and 0xff).toByte()
                v = v shr 8
            }
        }

        // Builds the map sent over the channel. Missing string and number fields fall back to ""
        // and 0, and the three result fields become null when absent or JSON null.
        @JvmStatic
        fun toSampleMap(state: JSONObject): Map<String, Any?> {
            // A missing samples array gives an empty list. Each sample must have voltage and
            // receivedAtMillis, or getDouble/getLong throw JSONException.
            val samples = state.optJSONArray("samples") ?: JSONArray()
            val sampleList = mutableListOf<Map<String, Any?>>()
            for (i in 0 until samples.length()) {
                val j = samples.getJSONObject(i)
                sampleList.add(
                    mapOf(
                        "voltage" to j.getDouble("voltage"),
                        "receivedAtMillis" to j.getLong("receivedAtMillis")
                    )
                )
            }
            return mapOf(
                "deviceId" to state.optString("deviceId"),
                "deviceName" to state.optString("deviceName"),
                "normalizedPhone" to state.optString("normalizedPhone"),
                "startedAtMillis" to state.optLong("startedAtMillis"),
                "status" to state.optInt("status"),
                "healthStatus" to if (state.isNull("healthStatus")) null else state.optInt("healthStatus"),
                "resultLockedAtMillis" to if (state.isNull("resultLockedAtMillis")) null else state.optLong("resultLockedAtMillis"),
                "endedAtMillis" to if (state.isNull("endedAtMillis")) null else state.optLong("endedAtMillis"),
                "samples" to sampleList
            )
        }

        // Returns the callback an OreoCallback wraps, on API 26+; any other callback is returned
        // as is.
        @JvmStatic
        fun unwrapSelectionCallback(callback: ActionMode.Callback?): ActionMode.Callback? {
            return if (callback is OreoCallback && Build.VERSION.SDK_INT >= 26) callback.wrappedCallback else callback
        }

        // Wraps only on API 26 and 27, and never wraps null or an existing OreoCallback, so repeat
        // calls do not nest wrappers.
        @JvmStatic
        fun wrapSelectionCallback(callback: ActionMode.Callback?, textView: TextView): ActionMode.Callback? {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 26 && sdk <= 27 && callback !is OreoCallback && callback != null) {
                return OreoCallback(callback, textView)
            }
            return callback
        }

        // XORs length bytes from the current positions of x and y into output, and advances all
        // three positions by length.
        @JvmStatic
        fun xorBuffers(output: ByteBuffer, x: ByteBuffer, y: ByteBuffer, length: Int) {
            // Checks every buffer up front, so a short buffer fails before any byte is written.
            require(
                length >= 0 && x.remaining() >= length && y.remaining() >= length && output.remaining() >= length
            ) { "That combination of buffers, offsets and length to xor result in out-of-bond accesses." }
            for (i in 0 until length) {
                output.put((x.get().toInt() xor y.get().toInt()).toByte())
            }
        }

        // Returns a new array of length bytes. The check keeps xOffset + length within x and
        // yOffset + length within y.
        @JvmStatic
        fun xorRange(x: ByteArray, xOffset: Int, y: ByteArray, yOffset: Int, length: Int): ByteArray {
            require(length >= 0 && x.size - length >= xOffset && y.size - length >= yOffset) {
                "That combination of buffers, offsets and length to xor result in out-of-bond accesses."
            }
            val res = ByteArray(length)
            for (i in 0 until length) {
                res[i] = (x[i + xOffset].toInt() xor y[i + yOffset].toInt()).toByte()
            }
            return res
        }

        // Requires equal lengths; two empty arrays give an empty result.
        @JvmStatic
        fun xorArrays(x: ByteArray, y: ByteArray): ByteArray {
            require(x.size == y.size) { "The lengths of x and y should match." }
            return xorRange(x, 0, y, 0, x.size)
        }

        // Runs the collected jobs in order, one after another, and keeps going after a failure.
        // The first throwable is rethrown at the end, and later ones are added to it as
        // suppressed.
        @JvmStatic
        suspend fun runAllSuspending(blocks: List<Any?>, api: l_2) {
            // jobs starts empty and is handed to api.a inside an h_2 together with blocks. The
            // loop below runs whatever jobs holds once that call returns.
            val jobs = ArrayList<suspend () -> Unit>()
            api.a(h_2(blocks, jobs, null))
            var exception: Throwable? = null
            for (job in jobs) {
                try {
                    job()
                } catch (e: Throwable) {
                    if (exception == null) {
                        exception = e
                    } else {
                        exception.addSuppressed(e)
                    }
                }
            }
            // The loop completes before anything is thrown, so every job runs even when earlier
            // ones failed.
            if (exception != null) {
                throw exception!!
            }
        }

        // Adds a reading only while a test is running (status 0) and only when the sender
        // normalizes to the stored normalizedPhone; otherwise the call does nothing.
        @JvmStatic
        @Throws(JSONException::class)
        fun recordVoltageSample(
            context: Context,
            sender: String,
            voltage: Double,
            receivedAtMillis: Long,
            message: String
        ) {
            val state = loadState(context)
            if (state != null && state.optInt("status", -1) == 0 &&
                normalizePhone(sender) == state.optString("normalizedPhone")
            ) {
                // The last message, sender and time are kept in their own keys of the same
                // preferences, apart from the test state.
                val prefs = context.getSharedPreferences("battery_test_prefs", 0)
                val lastMessage = prefs.getString("last_message", null)
                val lastSender = prefs.getString("last_sender", null)
                var elapsed = 0L
                val lastReceivedAt = prefs.getLong("last_received_at", 0L)
                // ignore the same message from the same sender within a minute
                if (lastMessage != message || lastSender != sender || receivedAtMillis - lastReceivedAt >= 60000L) {
                    // The duplicate-check keys are updated before the sample is added, so each
                    // accepted message resets the one-minute window.
                    prefs.edit().putString("last_message", message).putString("last_sender", sender)
                        .putLong("last_received_at", receivedAtMillis).apply()
                    val samples = state.optJSONArray("samples") ?: JSONArray()
                    samples.put(JSONObject().put("voltage", voltage).put("receivedAtMillis", receivedAtMillis))
                    state.put("samples", samples)
                    // Only the first reading below 10 sets healthStatus; later low readings leave
                    // it and resultLockedAtMillis unchanged.
                    if (voltage < 10.0 && state.isNull("healthStatus")) {
                        // rate health by the time from start until the voltage first dropped below 10
                        val sinceStart = receivedAtMillis - state.getLong("startedAtMillis")
                        // A reading stamped before the start keeps elapsed at 0, which gives the
                        // best rating of 0.
                        if (sinceStart >= 0L) {
                            elapsed = sinceStart
                        }
                        // Ratings are 0 up to 30 min, 1 up to 90 min, 2 up to 3 h, and 3 beyond
                        // that. A first low reading 2 h (7,200,000 ms) after the start gives 2.
                        state.put(
                            "healthStatus",
                            if (elapsed <= 1800000L) 0 else if (elapsed <= 5400000L) 1 else if (elapsed <= 10800000L) 2 else 3
                        )
                        state.put("resultLockedAtMillis", receivedAtMillis)
                    }
                    // The message time is used as "now", so a late reading can finish the test; in
                    // that case finishIfExpired saves and stops the service itself.
                    finishIfExpired(context, state, receivedAtMillis, false)
                    // Saves in every case, because finishIfExpired saves only when it actually
                    // ends the test.
                    saveState(context, state)
                    // Re-reads the just-saved JSON from preferences, as loadState does, to decide
                    // whether the test is still running.
                    val storedState = context.getSharedPreferences("battery_test_prefs", 0).getString("state", null)
                    val current: JSONObject? = if (storedState != null) {
                        try {
                            JSONObject(storedState)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }
                    val snapshot = if (current == null || current.optInt("status", -1) != 0) null
                    else BatteryTestNotificationState(
                        current.optLong("startedAtMillis"),
                        current.optJSONArray("samples")?.length() ?: 0
                    )
                    // The service is started only while the stored status is still 0, so a reading
                    // that finished the test does not restart it.
                    if (snapshot != null) {
                        startTestForegroundService(context)
                    }
                    // The map is built from the in-memory state, which matches what was just
                    // saved.
                    val map = toSampleMap(state)
                    sampleListener?.success(map)
                }
            }
        }

        // With a transform, its result is appended, including null. Otherwise a CharSequence is
        // appended as is (null appends "null"), a Char as a character, and anything else through
        // toString().
        @JvmStatic
        @Throws(IOException::class)
        fun appendElement(
            builder: StringBuilder,
            element: Any?,
            transform: ((Any?) -> CharSequence?)?
        ) {
            if (transform != null) {
                builder.append(transform(element) as CharSequence?)
            } else when (element) {
                is CharSequence? -> builder.append(element)
                is Char -> builder.append(element)
                else -> builder.append(element.toString())
            }
        }

        // Rebuilds the same PendingIntent as scheduleTestTimeout (code 4904, same receiver) so
        // AlarmManager finds and removes that alarm.
        @JvmStatic
        fun cancelTestTimeout(context: Context) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val pi = PendingIntent.getBroadcast(
                context,
                4904,
                Intent(context, BatteryTestCompletionReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pi)
        }

        // NaN is checked first; both NaN and either infinity throw IllegalArgumentException naming
        // the argument.
        @JvmStatic
        fun checkFinite(name: String, value: Float) {
            if (value.isNaN()) {
                throw IllegalArgumentException("$name must not be NaN")
            }
            if (value.isInfinite()) {
                throw IllegalArgumentException("$name must not be infinite")
            }
        }

        // Throws NullPointerException with the given message; non-null values pass silently.
        @JvmStatic
        fun checkNotNull(value: Any?, message: String) {
            if (value == null) {
                throw NullPointerException(message)
            }
        }

        // With no cause, a failing close throws to the caller. With a cause, a close failure is
        // added to it as suppressed and not thrown, leaving the original cause for the caller to
        // rethrow.
        @JvmStatic
        fun closeFinally(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        cause.addSuppressed(closeException)
                    }
                }
            }
        }

        // Clamps into [0, maximum]: 12 with maximum 10 gives 10, and -3 gives 0. A negative
        // maximum is an empty range and throws, even for an in-range value.
        @JvmStatic
        fun coerceToRange(value: Int, maximum: Int): Int {
            if (maximum < 0) {
                throw IllegalArgumentException(
                    "Cannot coerce value to an empty range: maximum $maximum is less than minimum 0."
                )
            }
            if (value < 0) {
                return 0
            }
            if (value > maximum) {
                return maximum
            }
            return value
        }

        // Computes a 16-byte Poly1305 tag. Key bytes 0-15 are the multiplier r and bytes 16-31 are
        // the addend s. All arithmetic uses five 26-bit limbs held in Longs.
        @JvmStatic
        fun poly1305Mac(key: ByteArray, message: ByteArray): ByteArray {
            require(key.size == 32) { "The key length in bytes must be 32." }
            // Each limb of r is read from overlapping little-endian words and masked; the masks
            // also apply Poly1305's required clamping of r.
            val r0 = readLeUnsignedInt(key, 0) and 0x3ffffffL
            val r1 = (readLeUnsignedInt(key, 3) shr 2) and 0x3ffff03L
            val r2 = (readLeUnsignedInt(key, 6) shr 4) and 0x3ffc0ffL
            val r3 = (readLeUnsignedInt(key, 9) shr 6) and 0x3f03fffL
            val r4 = (readLeUnsignedInt(key, 12) shr 8) and 0x00fffffL
            // h is the accumulator; it starts at 0, so an empty message yields just s.
            var h0 = 0L
            var h1 = 0L
            var h2 = 0L
            var h3 = 0L
            var h4 = 0L
            val blockSize = 16
            // One spare byte holds the 1 that is appended after each block's data.
            val block = ByteArray(blockSize + 1)
            var offset = 0
            // Each pass takes up to 16 bytes; only the last block can be shorter.
            while (offset < message.size) {
                val length = minOf(blockSize, message.size - offset)
                System.arraycopy(message, offset, block, 0, length)
                // For a full block this 1 lands in block[16], which is bit 128. For a shorter
                // block it lands right after the data, and the rest of the array is zeroed so
                // earlier bytes do not leak in.
                block[length] = 1
                if (length != blockSize) {
                    java.util.Arrays.fill(block, length + 1, block.size, 0.toByte())
                }
                val n0 = readLeUnsignedInt(block, 0) and 0x3ffffffL
                val n1 = (readLeUnsignedInt(block, 3) shr 2) and 0x3ffffffL
                val n2 = (readLeUnsignedInt(block, 6) shr 4) and 0x3ffffffL
                val n3 = (readLeUnsignedInt(block, 9) shr 6) and 0x3ffffffL
                // block[16] shifted by 24 within the top limb sets bit 128 for full blocks.
                val n4 = ((readLeUnsignedInt(block, 12) shr 8) and 0x3ffffffL) or ((block[16].toLong() shl 24))
                h0 += n0
                h1 += n1
                h2 += n2
                h3 += n3
                h4 += n4
                // Multiplies h by r modulo 2^130 - 5. Because 2^130 is congruent to 5 there, high
                // partial products wrap around multiplied by 5, and each t carries its overflow
                // above 26 bits into the next.
                val t0 = h0 * r0 + h1 * (5 * r4) + h2 * (5 * r3) + h3 * (5 * r2) + h4 * (5 * r1)
                val t1 = h0 * r1 + h1 * r0 + h2 * (5 * r4) + h3 * (5 * r3) + h4 * (5 * r2) + (t0 shr 26)
                val t2 = h0 * r2 + h1 * r1 + h2 * r0 + h3 * (5 * r4) + h4 * (5 * r3) + (t1 shr 26)
                val t3 = h0 * r3 + h1 * r2 + h2 * r1 + h3 * r0 + h4 * (5 * r4) + (t2 shr 26)
                val t4 = h0 * r4 + h1 * r3 + h2 * r2 + h3 * r1 + h4 * r0 + (t3 shr 26)
                // Keeps 26 bits per limb. The carry out of the top limb is folded back into h0
                // times 5, and then h0's own carry moves into h1.
                h0 = t0 and 0x3ffffffL
                h1 = t1 and 0x3ffffffL
                h2 = t2 and 0x3ffffffL
                h3 = t3 and 0x3ffffffL
                h4 = t4 and 0x3ffffffL
                h0 += 5 * (t4 shr 26)
                h1 += h0 shr 26
                h0 = h0 and 0x3ffffffL
                offset += blockSize
            }
            // A final carry pass after all blocks brings every limb back to 26 bits before the
            // reduction.
            h2 += h1 shr 26
            h1 = h1 and 0x3ffffffL
            h3 += h2 shr 26
            h2 = h2 and 0x3ffffffL
            h4 += h3 shr 26
            h3 = h3 and 0x3ffffffL
            h0 += 5 * (h4 shr 26)
            h4 = h4 and 0x3ffffffL
            h1 += h0 shr 26
            h0 = h0 and 0x3ffffffL
            // g = h + 5 - 2^130, which equals h - (2^130 - 5). If g4 comes out negative, h was
            // already below the modulus.
            var g0 = h0 + 5
            var g1 = h1 + (g0 shr 26)
            g0 = g0 and 0x3ffffffL
            var g2 = h2 + (g1 shr 26)
            g1 = g1 and 0x3ffffffL
            var g3 = h3 + (g2 shr 26)
            g2 = g2 and 0x3ffffffL
            var g4 = h4 + (g3 shr 26) - (1L shl 26)
            g3 = g3 and 0x3ffffffL
            // The mask is all ones when g4 is non-negative and zero otherwise. The two masked
            // merges then pick g or h without branching.
            var mask = (g4 shr 63).inv()
            g0 = g0 and mask
            g1 = g1 and mask
            g2 = g2 and mask
            g3 = g3 and mask
            g4 = g4 and mask
            mask = mask.inv()
            h0 = (h0 and mask) or g0
            h1 = (h1 and mask) or g1
            h2 = (h2 and mask) or g2
            h3 = (h3 and mask) or g3
            h4 = (h4 and mask) or g4
            // Repacks the five 26-bit limbs into four 32-bit words; bits from 128 up are dropped.
            h0 = (h0 or (h1 shl 26)) and 0xffffffffL
            h1 = ((h1 shr 6) or (h2 shl 20)) and 0xffffffffL
            h2 = ((h2 shr 12) or (h3 shl 14)) and 0xffffffffL
            h3 = ((h3 shr 18) or (h4 shl 8)) and 0xffffffffL
            // Adds s as four little-endian words, carrying through f, giving (h + s) mod 2^128.
            var f = h0 + readLeUnsignedInt(key, 16)
            h0 = f and 0xffffffffL
            f = h1 + readLeUnsignedInt(key, 20) + (f shr 32)
            h1 = f and 0xffffffffL
            f = h2 + readLeUnsignedInt(key, 24) + (f shr 32)
            h2 = f and 0xffffffffL
            f = h3 + readLeUnsignedInt(key, 28) + (f shr 32)
            h3 = f and 0xffffffffL
            val out = ByteArray(16)
            writeLeInt(out, h0, 0)
            writeLeInt(out, h1, 4)
            writeLeInt(out, h2, 8)
            writeLeInt(out, h3, 12)
            return out
        }

        // Joins the arrays in order into one new array. No inputs give an empty array.
        @JvmStatic
        @Throws(java.security.GeneralSecurityException::class)
        fun concatBytes(vararg inputs: ByteArray): ByteArray {
            var totalLen = 0
            for (input in inputs) {
                // Checks the total against Int.MAX_VALUE before adding, so an oversized total
                // throws GeneralSecurityException instead of wrapping negative.
                if (totalLen > Int.MAX_VALUE - input.size) {
                    throw java.security.GeneralSecurityException("exceeded size limit")
                }
                totalLen += input.size
            }
            val res = ByteArray(totalLen)
            var pos = 0
            for (input in inputs) {
                System.arraycopy(input, 0, res, pos, input.size)
                pos += input.size
            }
            return res
        }

        // Looks for the first content provider that answers the LOAD_EMOJI_FONT intent and belongs
        // to a system app. Returns null when there is none or its package cannot be read.
        @JvmStatic
        fun loadEmojiFontConfig(context: Context): R.s_2? {
            // The object built here (c_2 on API 28+, A0.p_2 below) is used only to read the
            // provider package's signatures.
            val providerInstaller: A0.p_2 = if (Build.VERSION.SDK_INT >= 28) {
                c_2(10)
            } else {
                A0.p_2(10)
            }
            val packageManager = context.packageManager
            // Throws NullPointerException when the context has no package manager.
            checkNotNull(packageManager, "Package manager required to locate emoji font provider")
            val fontProviderIntent = Intent("androidx.content.action.LOAD_EMOJI_FONT")
            var providerInfo: ProviderInfo? = null
            // Providers without providerInfo are skipped; a non-system provider is never chosen,
            // even if it is the only match.
            for (resolveInfo in packageManager.queryIntentContentProviders(fontProviderIntent, 0)) {
                val pi = resolveInfo.providerInfo ?: continue
                val appInfo = pi.applicationInfo
                if (appInfo != null &&
                    (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
                ) {
                    providerInfo = pi
                    break
                }
            }
            var fontRequest: A0.l_2? = null
            if (providerInfo != null) {
                try {
                    val providerAuthority = providerInfo.authority
                    val providerPackage = providerInfo.packageName
                    val signatures = providerInstaller.b(packageManager, providerPackage)
                    val sigList = ArrayList<ByteArray>()
                    for (signature in signatures) {
                        sigList.add(signature.toByteArray())
                    }
                    // The signatures are wrapped as a single certificate set, a list holding one
                    // list.
                    val signatureSet = listOf(sigList)
                    fontRequest = A0.l_2(providerAuthority, providerPackage, "emojicompat-emoji-font", signatureSet)
                } catch (e: PackageManager.NameNotFoundException) {
                    // A package that disappears between the query and the signature lookup is
                    // logged, and the method returns null.
                    Log.wtf("emoji2.text.DefaultEmojiConfig", e)
                }
            }
            if (fontRequest != null) {
                return R.s_2(r_2(context, fontRequest))
            }
            return null
        }

        // Doubles a 16-byte big-endian block in GF(2^128): shifts it left one bit across bytes,
        // and if the top bit of byte 0 was set, XORs 0x87 into the last byte.
        @JvmStatic
        fun gfDoubleBlock(value: ByteArray): ByteArray {
            require(value.size == 16) { "value must be a block." }
            val res = ByteArray(16)
            for (i in 0 until 16) {
                // Each byte shifts left, and the top bit of the next byte (checked only for i
                // below 15) moves into its low bit.
                res[i] = ((value[i].toInt() shl 1) and 0xfe).toByte()
                if (i < 15) {
                    res[i] = ((res[i].toInt() or ((value[i + 1].toInt() shr 7) and 1))).toByte()
                }
            }
            // Byte 0 is sign-extended, so shifting it right by 7 gives -1 or 0; masking with 0x87
            // makes the reduction 0x87 or 0 without a branch.
            res[15] = (res[15].toInt() xor (((value[0].toInt() shr 7) and 0x87))).toByte()
            return res
        }

        // Decodes pairs of hex digits in either case: "0fA0" gives bytes 15 and -96. Odd length or
        // a non-hex character throws IllegalArgumentException.
        @JvmStatic
        fun hexToBytes(hex: String): ByteArray {
            if (hex.length % 2 != 0) throw IllegalArgumentException("Expected a string of even length")
            val data = ByteArray(hex.length / 2)
            for (i in data.indices) {
                val left = Character.digit(hex[i * 2], 16)
                val right = Character.digit(hex[i * 2 + 1], 16)
                if (left == -1 || right == -1) throw IllegalArgumentException("input is not hexadecimal")
                data[i] = (left * 16 + right).toByte()
            }
            return data
        }

        // Works only below Android 9, where it keeps per-view state for unhandled key events; on
        // 9+ it always returns false.
        @JvmStatic
        fun dispatchUnhandledKeyEvent(view: View, event: KeyEvent): Boolean {
            if (Build.VERSION.SDK_INT < 28) {
                // per-view state for unhandled key events is kept in a view tag
                var state = view.getTag(2131296457) as UnhandledKeyEventManager?
                var reference: WeakReference<*>? = null
                // The state is created on first use, with every field null, and stored on the
                // view.
                if (state == null) {
                    state = UnhandledKeyEventManager()
                    state.viewsContainingListeners = null
                    state.capturedKeys = null
                    state.lastDispatchedPreViewKeyEvent = null
                    view.setTag(2131296457, state)
                }
                val lastEvent = state.lastDispatchedPreViewKeyEvent
                // The same KeyEvent object seen again is skipped, by comparing the weak
                // reference's referent, so one event is handled only once.
                if (lastEvent == null || lastEvent.get() !== event) {
                    state.lastDispatchedPreViewKeyEvent = WeakReference(event)
                    if (state.capturedKeys == null) {
                        state.capturedKeys = SparseArray()
                    }
                    val targets = state.capturedKeys
                    // On key up (action 1) the captured entry for this key code is taken and
                    // removed, so a later up event no longer finds it.
                    if (event.action == 1) {
                        val index = targets.indexOfKey(event.keyCode)
                        if (index >= 0) {
                            reference = targets.valueAt(index) as WeakReference<*>
                            targets.removeAt(index)
                        }
                    }
                    // Other actions, or an up without a captured entry, look up the key code
                    // without removing it.
                    if (reference == null) {
                        reference = targets.get(event.keyCode) as WeakReference<*>?
                    }
                    if (reference != null) {
                        val targetView = reference.get() as View?
                        if (targetView != null && targetView.isAttachedToWindow) {
                            val listeners = targetView.getTag(2131296458) as ArrayList<*>?
                            if (listeners != null) {
                                val last = listeners.size - 1
                                if (last >= 0) {
                                    listeners[last]!!.javaClass
                                    throw ClassCastException()
                                }
                            }
                        }
                        // True means a captured target existed for this key, whether or not that
                        // view was still attached.
                        return true
                    }
                }
            }
            return false
        }

        // A null manager returns false. On Android 9+ everything goes to superDispatchKeyEvent.
        // Below that, activity and dialog events follow the platform's dispatch order: action-bar
        // menu key, window, decor view, then the event's own dispatch.
        @JvmStatic
        fun dispatchKeyEventCompat(
            manager: KeyEventDispatcher.Component?,
            view: View?,
            callback: Window.Callback?,
            event: KeyEvent
        ): Boolean {
            // handled is set only by the action-bar menu path below.
            var handled = false
            if (manager == null) {
                return false
            }
            if (Build.VERSION.SDK_INT >= 28) {
                return manager.superDispatchKeyEvent(event)
            }
            // For an activity, user interaction is reported first, just as the platform does
            // before it dispatches a key.
            if (callback is Activity) {
                val activity = callback
                activity.onUserInteraction()
                val window = activity.window
                // The menu-key path runs only when the window has the action-bar feature (8) and
                // the key code is 82.
                if (window.hasFeature(8)) {
                    val actionBar = activity.actionBar
                    if (event.keyCode == 82 && actionBar != null) {
                        // The reflection lookup is cached in the companion fields, so later events
                        // reuse the result, including a failed lookup.
                        if (!menuMethodLookedUp) {
                            try {
                                onMenuKeyEventMethod = actionBar.javaClass.getMethod("onMenuKeyEvent", KeyEvent::class.java)
                            } catch (e: NoSuchMethodException) {
                            }
                            menuMethodLookedUp = true
                        }
                        val invoke = onMenuKeyEventMethod
                        if (invoke != null) {
                            try {
                                val result = invoke.invoke(actionBar, event)
                                // A null result or a reflection failure leaves handled false, so
                                // the event continues to the window.
                                if (result != null) {
                                    handled = result as Boolean
                                }
                            } catch (e: IllegalAccessException) {
                            } catch (e: InvocationTargetException) {
                            }
                        }
                        if (handled) {
                            return true
                        }
                    }
                }
                if (window.superDispatchKeyEvent(event)) {
                    return true
                }
                val decorView = window.decorView
                // An unhandled-key listener at the decor view can take the event before the
                // activity's own KeyEvent.dispatch.
                if (ViewCompat.dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
                    return true
                }
                // The activity is both the receiver and the state source for KeyEvent.dispatch,
                // with the decor view's dispatcher state.
                return event.dispatch(activity, decorView?.keyDispatcherState, activity)
            } else {
                // For a dialog, its own OnKeyListener is tried first, read through reflection from
                // Dialog's private field.
                if (callback is Dialog) {
                    val dialog = callback
                    // As with the menu method, the field lookup runs once, and the flag is set
                    // even when the field is missing.
                    if (!dialogListenerLookedUp) {
                        try {
                            dialogKeyListenerField = Dialog::class.java.getDeclaredField("mOnKeyListener")
                            dialogKeyListenerField!!.isAccessible = true
                        } catch (e: NoSuchFieldException) {
                        }
                        dialogListenerLookedUp = true
                    }
                    val field = dialogKeyListenerField
                    var listener: DialogInterface.OnKeyListener? = null
                    if (field != null) {
                        try {
                            listener = field.get(dialog) as DialogInterface.OnKeyListener?
                        } catch (e: IllegalAccessException) {
                        }
                    }
                    // A listener that returns true ends dispatch before the window sees the event.
                    if (listener != null && listener.onKey(dialog, event.keyCode, event)) {
                        return true
                    }
                    val window = dialog.window
                    // The !! means a dialog without a window throws NullPointerException here.
                    if (window!!.superDispatchKeyEvent(event)) {
                        return true
                    }
                    val decorView = window.decorView
                    if (ViewCompat.dispatchUnhandledKeyEventBeforeCallback(decorView, event)) {
                        return true
                    }
                    return event.dispatch(dialog, decorView?.keyDispatcherState, dialog)
                }
                // For neither an activity nor a dialog, tries the view and then superDispatchKeyEvent.
                if (view != null && ViewCompat.dispatchUnhandledKeyEventBeforeCallback(view, event)) {
                    return true
                }
                // superDispatchKeyEvent is reached without a view, or when the view's
                // unhandled-key listeners did not take the event.
                return manager.superDispatchKeyEvent(event)
            }
        }

        // Encodes each byte as two lowercase hex digits: bytes 15 and -96 give "0fa0". Masking
        // with 0xFF keeps negative bytes in the range 0 to 255.
        @JvmStatic
        fun bytesToHex(bytes: ByteArray): String {
            val hexArray = "0123456789abcdef"
            val hexChars = StringBuilder(bytes.size * 2)
            for (byte in bytes) {
                val v = byte.toInt() and 0xFF
                hexChars.append(hexArray[v / 16])
                hexChars.append(hexArray[v % 16])
            }
            return hexChars.toString()
        }

        // Formats in the device's default time zone and locale; if formatting throws, the raw
        // millisecond number is returned as text.
        @JvmStatic
        fun formatTimestamp(timestamp: Long): String {
            return try {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
            } catch (e: Exception) {
                timestamp.toString()
            }
        }

        // Reports 0 below Android 12, where EdgeEffect has no distance to read.
        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) effect.distance else 0f
        }

        // Maps Kotlin classes that resolve to Java primitives onto their wrapper classes:
        // Int::class gives Integer. Any other class is returned unchanged.
        @JvmStatic
        fun getBoxedClass(type: kotlin.reflect.KClass<*>): Class<*> {
            val jClass = type.java
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "boolean" -> return java.lang.Boolean::class.java
                    "byte" -> return java.lang.Byte::class.java
                    "char" -> return java.lang.Character::class.java
                    "double" -> return java.lang.Double::class.java
                    "float" -> return java.lang.Float::class.java
                    "int" -> return java.lang.Integer::class.java
                    "long" -> return java.lang.Long::class.java
                    "short" -> return java.lang.Short::class.java
                    "void" -> return java.lang.Void::class.java
                }
            }
            return jClass
        }

        // Builds precomputed-text parameters matching the view. On API 28+ they are copied from
        // the view; below that they are rebuilt from a copy of its paint and layout settings.
        @JvmStatic
        fun createTextLayoutParams(textView: AppCompatTextView): PrecomputedTextCompat.Params {
            val sdk = Build.VERSION.SDK_INT
            if (sdk >= 28) {
                return PrecomputedTextCompat.Params(textView.textMetricsParams)
            } else {
                // The paint is copied, so later changes to the view's paint do not affect these
                // parameters.
                val paint = TextPaint(textView.paint)
                var textDir: TextDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
                val breakStrategy = textView.breakStrategy
                val hyphenationFrequency = textView.hyphenationFrequency
                val method = textView.transformationMethod
                // Password fields always lay out left-to-right.
                if (method is PasswordTransformationMethod) {
                    textDir = TextDirectionHeuristics.LTR
                } else {
                    if (sdk >= 28 && (textView.inputType and 0xf) == 3) {
                        val langLocale = DecimalFormatSymbols.getInstance(textView.textLocale).digitStrings[0]
                        val langFirstChar = langLocale.codePointAt(0)
                        val dir = Character.getDirectionality(langFirstChar)
                        if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                            textDir = TextDirectionHeuristics.RTL
                        } else {
                            textDir = TextDirectionHeuristics.LTR
                        }
                    } else {
                        val defaultIsRtl = textView.layoutDirection == 1
                        val directionSetting = textView.textDirection
                        // The values follow View's text-direction constants. 6 keeps the
                        // FIRSTSTRONG_LTR default, and any unlisted value uses the layout
                        // direction to choose between the two first-strong defaults.
                        when (directionSetting) {
                            2 -> textDir = TextDirectionHeuristics.ANYRTL_LTR
                            3 -> textDir = TextDirectionHeuristics.LTR
                            4 -> textDir = TextDirectionHeuristics.RTL
                            5 -> textDir = TextDirectionHeuristics.LOCALE
                            6 -> {}
                            7 -> textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL
                            else -> {
                                if (defaultIsRtl) {
                                    textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL
                                }
                            }
                        }
                    }
                }
                // These params carry paint, direction, break strategy and hyphenation, the inputs
                // that precomputed text layout depends on.
                return PrecomputedTextCompat.Params(paint, textDir, breakStrategy, hyphenationFrequency)
            }
        }

        // Restores the test after a restart: finishes it if its time has run out, and re-arms the
        // alarm and service if it is still running. Returns null when nothing is stored or the
        // JSON does not parse.
        @JvmStatic
        @Throws(JSONException::class)
        fun restoreState(context: Context): Map<String, Any?>? {
            val state = loadState(context)
            if (state != null) {
                // The current time is passed in, so a test whose four hours ended while the
                // process was gone is closed here.
                finishIfExpired(context, state, System.currentTimeMillis(), false)
                // Re-reads because finishIfExpired may have saved a changed copy.
                val refreshed = loadState(context)
                if (refreshed != null) {
                    if (refreshed.optInt("status", -1) == 0) {
                        // Rescheduling is safe to repeat, because the fixed request code replaces
                        // any earlier alarm.
                        scheduleTestTimeout(context, refreshed.getLong("startedAtMillis"))
                        startTestForegroundService(context)
                    }
                    return toSampleMap(refreshed)
                }
            }
            return null
        }

        // Reads four bytes at pos as an unsigned little-endian 32-bit value: 04 03 02 01 gives
        // 0x01020304. The final mask keeps values of 2^31 and above positive.
        @JvmStatic
        fun readLeUnsignedInt(a: ByteArray, pos: Int): Long {
            return ((a[pos].toInt() and 0xff)
                or ((a[pos + 1].toInt() and 0xff) shl 8)
                or ((a[pos + 2].toInt() and 0xff) shl 16)
                or ((a[pos + 3].toInt() and 0xff) shl 24)).toLong() and 0xffffffffL
        }

        // Returns a new JSONObject on every call, so callers must call saveState for their changes
        // to persist.
        @JvmStatic
        fun loadState(context: Context): JSONObject? {
            val stored = context.getSharedPreferences("battery_test_prefs", 0).getString("state", null)
            if (stored != null) {
                // Unparsable stored JSON is treated the same as having no test.
                return try {
                    JSONObject(stored)
                } catch (e: Exception) {
                    null
                }
            }
            return null
        }
    }
}
