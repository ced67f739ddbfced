/*
 * Stands in for Dart in tests. start() builds MainActivity, and every other call takes the
 * DartExecutor of the engine cached under "default" and invokes that channel's registered handler
 * directly. Reply and Events record whatever the app answers or emits. SMS arrive as real
 * SMS_RECEIVED broadcasts built from hand-made PDUs, and idle() runs queued main-looper work so
 * its results are visible. start() must run before any channel call.
 */
package app

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import app.battery.BatteryTestHelpers
import com.melberex.optex.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystem
import java.io.ByteArrayOutputStream

/** Plays the Dart side of the app in tests, through the channels the app set on its engine. */
object Dart {
    fun start(): MainActivity {
        // Clears the static sample listener and the cached engine, so neither carries over from an
        // earlier test in the same process.
        BatteryTestHelpers.sampleListener = null
        FlutterEngineCache.getInstance().put("default", null)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** The time the app reads: its System.currentTimeMillis() follows Robolectric's clock. */
    fun now(): Long = ShadowSystem.currentTimeMillis()

    /**
     * The !! fails at once when start() has not run.
     */
    fun messenger(): DartExecutor = FlutterEngineCache.getInstance().get("default")!!.dartExecutor

    /**
     * The cast throws when the channel has no handler or holds a stream handler, so a wrong
     * channel name fails the test immediately.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        (messenger().getMessageHandler(channel) as MethodChannel.MethodCallHandler)
            .onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /**
     * onListen is given null arguments. The returned Events collects everything the app sends to
     * the sink afterwards.
     */
    fun listen(channel: String): Events {
        val events = Events()
        (messenger().getMessageHandler(channel) as EventChannel.StreamHandler).onListen(null, events)
        return events
    }

    fun cancel(channel: String) = (messenger().getMessageHandler(channel) as EventChannel.StreamHandler).onCancel(null)

    /** Records the app's invokeMethod calls on a channel, answering each with success. */
    fun handle(channel: String): MutableList<MethodCall> {
        val calls = mutableListOf<MethodCall>()
        messenger().setDartHandler(channel) { call, result -> calls.add(call); result.success(null) }
        return calls
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Delivers an SMS as the system does, one 3GPP SMS-DELIVER PDU (UCS-2) per 70 characters. */
    fun deliverSms(sender: String, body: String) {
        // The body is cut every 70 chars, so a 75-char body becomes two PDUs of 70 and 5 chars, in
        // that order in the pdus extra.
        val pdus = body.chunked(70).map { pdu(sender, it) }.toTypedArray<Any>()
        context.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).setPackage(context.packageName)
                .putExtra("pdus", pdus).putExtra("format", "3gpp")
        )
        // Lets the receiver run before the caller checks its effects.
        idle()
    }

    fun pdu(sender: String, text: String): ByteArray {
        val out = ByteArrayOutputStream()
        // The leading '+' is removed, and the remaining digit count is written into the header.
        val digits = sender.trimStart('+')
        out.write(byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()))
        // Digits are written as swapped pairs, padded with F when the count is odd: 98912 becomes
        // 98 91 2F, written as bytes 0x89 0x19 0xF2.
        for (pair in (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2)) {
            out.write(Integer.parseInt("" + pair[1] + pair[0], 16))
        }
        // UTF-16BE takes two bytes per char, so a 70-char chunk is 140 bytes; that length fits the
        // one length byte as 0x8C.
        val data = text.toByteArray(Charsets.UTF_16BE)
        out.write(byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00, data.size.toByte()))
        out.write(data)
        return out.toByteArray()
    }
}

/**
 * Keeps the outcome of one call. error records only the code. A call never answered leaves value
 * and errorCode null and notImplemented false.
 */
class Reply : MethodChannel.Result {
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode }

    override fun notImplemented() { notImplemented = true }
}

/**
 * Keeps every event and every error code in order of arrival.
 */
class Events : EventChannel.EventSink {
    val events = mutableListOf<Any?>()
    val errors = mutableListOf<String>()

    override fun success(event: Any?) { events.add(event) }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { errors.add(errorCode) }
}
