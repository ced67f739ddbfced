/*
 * Runs one JUnit test under Robolectric from a plain main method. The test builds MainActivity
 * through its full setup, takes the engine that setup left in FlutterEngineCache under "default",
 * and prints the handler type on each channel it names. It then calls the localization handler
 * directly, standing in for Dart, and prints whichever Result callback it receives.
 */
package app

import com.melberex.optex.MainActivity
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.system.exitProcess

/**
 * Starts the app the way Android does here: Robolectric (the Android host) creates MainActivity, whose
 * Flutter host configures the engine; then this plays the Dart side just enough to show it started.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The !! throws if setup cached no engine under "default", before any channel is read.
        val messenger = FlutterEngineCache.getInstance().get("default")!!.dartExecutor
        val channels = listOf(
            "flutter_localization", "assistant_insights_channel", "sms_channel",
            "battery_test_channel", "sms_events", "battery_test_events",
        )
        for (name in channels) {
            // A channel with no handler is skipped instead of failing, so the listing shows only
            // what setup registered.
            val handler = messenger.getMessageHandler(name) ?: continue
            println("channel $name: ${handler.javaClass.simpleName}")
        }
        // Unlike the loop, this cast throws if the channel has no handler or holds a non-method
        // handler, which fails the test.
        val localization = messenger.getMessageHandler("flutter_localization") as MethodChannel.MethodCallHandler
        localization.onMethodCall(MethodCall("getPlatformVersion", null), object : MethodChannel.Result {
            override fun success(result: Any?) = println("flutter_localization.getPlatformVersion: $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = println("error: $errorCode")
            override fun notImplemented() = println("not implemented")
        })
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // runClasses honours @RunWith, so the Android host is prepared just as it would be
            // under a test task.
            val result = JUnitCore.runClasses(StartApp::class.java)
            result.failures.forEach { println(it.trace) }
            // The process exit code is 0 only when no test failed; each failure's trace is printed
            // first.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
