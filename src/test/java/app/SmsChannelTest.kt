/*
 * Covers the immediate SMS side of sms_channel and the sms_events stream. sendSms sends through a
 * SIM subscription and records the target phone as the activity's route. Incoming messages are
 * matched against that route, and only a matching status reply is forwarded to the latest listener
 * before the receiver is cleared. Listening again replaces the receiver, and cancelling from
 * either side may be repeated.
 */
package app

import android.content.Intent
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

@RunWith(RobolectricTestRunner::class)
class SmsChannelTest {
    @Test
    fun simCardsAreListedByIdAndName() {
        Dart.start()
        // With no active subscriptions the list is empty.
        assertEquals(emptyList<Any>(), Dart.call("sms_channel", "getSimCards").value)
        shadowOf(Dart.context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(2).setDisplayName("Irancell").buildSubscriptionInfo())
        )
        // Each SIM becomes a map of its subscription id and display name.
        assertEquals(listOf(mapOf("id" to 2, "displayName" to "Irancell")), Dart.call("sms_channel", "getSimCards").value)
    }

    @Test
    fun sendSmsSendsThroughTheSimAndStoresTheRoute() {
        val activity = Dart.start()
        val reply = Dart.call("sms_channel", "sendSms", mapOf("subscriptionId" to 2, "phone" to "09120000001", "message" to "*1234*11#", "targetPhone" to "+989120000001"))
        // The message goes to phone on subscription 2, while targetPhone becomes lastRoute.
        assertEquals("SMS sent ✅", reply.value)
        val sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).lastSentTextMessageParams
        assertEquals("09120000001" to "*1234*11#", sent.destinationAddress to sent.text)
        assertEquals("+989120000001", activity.lastRoute)

        Dart.call("sms_channel", "sendScheduledSms", mapOf("subscriptionId" to 2, "phone" to "09120000002", "message" to "*10#"))
        assertEquals("09120000002", shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).lastSentTextMessageParams.destinationAddress)
        // sendScheduledSms sends without touching the route set by sendSms.
        assertEquals("+989120000001", activity.lastRoute)
    }

    @Test
    fun missingArgumentsSendNothing() {
        Dart.start()
        // A missing message or a missing subscriptionId is refused with ARG_ERROR, and nothing is
        // sent.
        assertEquals("ARG_ERROR", Dart.call("sms_channel", "sendSms", mapOf("subscriptionId" to 5, "phone" to "0912")).errorCode)
        assertEquals("ARG_ERROR", Dart.call("sms_channel", "sendScheduledSms", mapOf("phone" to "0912", "message" to "x")).errorCode)
        assertNull(shadowOf(SmsManager.getSmsManagerForSubscriptionId(5)).lastSentTextMessageParams)
    }

    @Test
    fun theRoutesReplyReachesTheListenerOnce() {
        val activity = Dart.start()
        Dart.call("sms_channel", "sendSms", mapOf("subscriptionId" to 1, "phone" to "09120000001", "message" to "*11#", "targetPhone" to "+989120000001"))
        val first = Dart.listen("sms_events")
        val firstReceiver = activity.smsReceiver
        // A second listen swaps in a new receiver, and the first listener ends up with a single
        // null event.
        val listener = Dart.listen("sms_events")
        assertNotNull(activity.smsReceiver)
        assertNotSame(firstReceiver, activity.smsReceiver)

        Dart.deliverSms("+989129999999", "دزدگیر فعال شد")
        // A message from another number is not forwarded, and neither is a message from the route
        // number that lacks the full status text; the sender is matched against targetPhone, not
        // the phone the command went to.
        Dart.deliverSms("+989120000001", "اپتکس ولتاژ باتری 12.4")
        assertEquals(emptyList<Any>(), listener.events)
        val reply = "دزدگیر اپتکس فعال شد. وضعیت آژیر خاموش، وضعیت رله یک روشن، وضعیت رله دو خاموش، شارژ سیم کارت کافی است"
        Dart.deliverSms("+989120000001", reply)
        // The full status reply is forwarded and followed by a null event, and the receiver is
        // cleared, so later messages from the route are dropped.
        assertEquals(listOf(reply, null), listener.events)
        assertNull(activity.smsReceiver)
        Dart.deliverSms("+989120000001", "دزدگیر فعال شد")
        assertEquals(2, listener.events.size)
        assertEquals(listOf(null), first.events)
    }

    @Test
    fun brokenBroadcastReachesTheListenerAsAnError() {
        Dart.start()
        val listener = Dart.listen("sms_events")
        // An SMS_RECEIVED broadcast carrying only a format extra reaches the listener as an
        // SMS_ERROR error.
        Dart.context.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp"))
        Dart.idle()
        assertEquals(listOf("SMS_ERROR"), listener.errors)
    }

    @Test
    fun cancellingUnregistersTheReceiverAndCanBeRepeated() {
        val activity = Dart.start()
        Dart.listen("sms_events")
        assertEquals("Receiver canceled ✅", Dart.call("sms_channel", "cancelSmsReceiver").value)
        assertNull(activity.smsReceiver)
        Dart.call("sms_channel", "cancelSmsReceiver")
        Dart.listen("sms_events")
        Dart.cancel("sms_events")
        // Cancelling the stream twice is harmless, and afterwards no ActionReceiver stays
        // registered with the application.
        Dart.cancel("sms_events")
        assertNull(activity.smsReceiver)
        assertEquals(0, shadowOf(Dart.context as android.app.Application).registeredReceivers.count { it.broadcastReceiver is app.alarm.ActionReceiver })
    }
}
