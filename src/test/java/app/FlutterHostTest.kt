/*
 * Checks how the host is wired. After MainActivity setup, the cached engine has method handlers on
 * four channels and stream handlers on two. The localization plugin answers only
 * getPlatformVersion, and destroying the activity removes its handler. ActionReceiver built with 1
 * forwards every broadcast to a BroadcastListener; built with 2, it finishes a WebViewActivity
 * only on "close action".
 */
package app

import android.content.Intent
import app.alarm.ActionReceiver
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.urllauncher.WebViewActivity
import listeners.BroadcastListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import android.os.Build

@RunWith(RobolectricTestRunner::class)
class FlutterHostTest {
    @Test
    fun startConfiguresTheCachedEngineWithEveryChannel() {
        Dart.start()
        val messenger = Dart.messenger()
        for (name in listOf("flutter_localization", "assistant_insights_channel", "sms_channel", "battery_test_channel")) {
            assertTrue(name, messenger.getMessageHandler(name) is MethodChannel.MethodCallHandler)
        }
        for (name in listOf("sms_events", "battery_test_events")) {
            assertTrue(name, messenger.getMessageHandler(name) is EventChannel.StreamHandler)
        }
    }

    @Test
    fun localizationPluginAnswersOnlyThePlatformVersion() {
        Dart.start()
        // The reply is "Android " followed by the device's release string.
        assertEquals("Android " + Build.VERSION.RELEASE, Dart.call("flutter_localization", "getPlatformVersion").value)
        // Any other method reports notImplemented.
        assertTrue(Dart.call("flutter_localization", "getLocale").notImplemented)
    }

    @Test
    fun destroyingTheActivityDetachesThePlugin() {
        val controller = Robolectric.buildActivity(com.melberex.optex.MainActivity::class.java).setup()
        // The messenger is taken before destroy, so the check reads the same engine afterwards.
        val messenger = FlutterEngineCache.getInstance().get("default")!!.dartExecutor
        controller.destroy()
        assertNull(messenger.getMessageHandler("flutter_localization"))
    }

    @Test
    fun actionReceiverClosesTheWebViewOnlyOnCloseAction() {
        val webView = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        // Any other action leaves the activity running.
        ActionReceiver(2, webView).onReceive(webView, Intent("other action"))
        assertFalse(webView.isFinishing)
        ActionReceiver(2, webView).onReceive(webView, Intent("close action"))
        assertTrue(webView.isFinishing)
    }

    @Test
    fun actionReceiverPassesBroadcastsToTheListener() {
        var calls = 0
        // The action does not matter here: one broadcast gives exactly one onBroadcast call.
        ActionReceiver(1, object : BroadcastListener { override fun onBroadcast() { calls++ } }).onReceive(Dart.context, Intent("any"))
        assertEquals(1, calls)
    }
}
