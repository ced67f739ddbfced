/*
 * Receives broadcasts for one of three owners chosen by kind. With 0 it reads an incoming SMS for
 * MainActivity, with 1 it forwards to a BroadcastListener, and with any other value it closes a
 * WebViewActivity on the "close action" broadcast. For kind 0, the SMS parts are joined into one
 * text, and texts that VoltageParser reads a voltage from are ignored. A text from the number in
 * lastRoute is passed once to batteryEventSink, then the receiver unregisters itself. Any
 * exception while reading the SMS goes to the same sink as an error.
 */
package app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsMessage
import android.util.Log
import com.melberex.optex.MainActivity
import io.flutter.plugins.urllauncher.WebViewActivity
import listeners.BroadcastListener

// One receiver class for three owners; kind tells which one target is.
class ActionReceiver(val kind: Int, val target: Any?) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            0 -> {
                // SMS receiver
                val activity = target as MainActivity
                try {
                    // Other broadcasts reaching this receiver are dropped before any parsing
                    // starts.
                    if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                        return

                    val bundle = intent?.extras ?: return
                    // A long SMS arrives as several PDUs, each decoded with the format from the
                    // same bundle; a missing or wrongly typed "pdus" extra throws and lands in the
                    // catch below.
                    val pdus = bundle["pdus"] as Array<*>
                    val format = bundle.getString("format")

                    val messages = mutableListOf<SmsMessage>()
                    for (pdu in pdus) {
                        messages.add(SmsMessage.createFromPdu(pdu as ByteArray, format))
                    }

                    // The sender comes from the first part only; an empty pdus array makes
                    // messages[0] throw, which is reported as SMS_ERROR.
                    val sender =
                        MainActivity.normalizePhoneNumber(
                            activity,
                            messages[0].displayOriginatingAddress
                        )

                    // Parts are joined in arrival order with no separator, so a split message
                    // reads as one text; a part without a body adds nothing.
                    val fullBody =
                        messages
                            .joinToString(separator = "") {
                                it.displayMessageBody
                                    ?: ""
                            }

                    Log.d(
                        "DEBUG",
                        "SMS_RECEIVER: Full Message -> $fullBody"
                    )

                    val voltage =
                        VoltageParser
                            .parseVoltage(fullBody)

                    if (voltage != null)
                    {
                        Log.d(
                            "DEBUG",
                            "SMS_RECEIVER: Battery report ignored by command receiver"
                        )

                        return
                    }

                    val route =
                        activity.lastRoute

                    // Only a message from the number saved in lastRoute is forwarded; with no
                    // saved route every message is ignored.
                    if (
                        route != null &&
                        sender == route
                    ) {

                        Log.d(
                            "DEBUG",
                            "SMS_RECEIVER: ✅ Matched Target -> Sending to Flutter"
                        )

                        activity.batteryEventSink
                            ?.success(fullBody)

                        // Unregistering right after the first match means later messages from the
                        // same number are not delivered until the receiver is registered again.
                        activity
                            .unregisterSmsReceiver()
                    }

                }
                catch (e: Exception) {

                    Log.e(
                        "DEBUG",
                        "SMS_RECEIVER: Error processing SMS: ${e.message}"
                    )

                    // The exception message goes through the same sink as a match, so the Flutter
                    // side receives the failure on that channel.
                    activity.batteryEventSink
                        ?.error(
                            "SMS_ERROR",
                            e.message,
                            null
                        )

                }
            }
            // Kind 1 forwards the broadcast without reading the intent.
            1 -> (target as BroadcastListener).onBroadcast()
            else -> if ("close action" == intent!!.action) {
                (target as WebViewActivity).finish()
            }
        }
    }
}
