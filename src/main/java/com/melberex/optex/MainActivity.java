/*
 * Hosts the Flutter UI and wires its platform channels: three method channels and two event
 * channels. These are served by BridgeMethodHandler and SmsEventStreamHandler, each given an
 * integer selector. The engine is cached under "default" so broadcast receivers and onNewIntent
 * can reach Dart later. Navigation requests carried by launch or new intents are written to
 * SharedPreferences for Dart to read, and a new intent also triggers navigationPending. The SMS
 * receiver and the battery event sink are released in onDestroy.
 */
package com.melberex.optex;

import app.alarm.ActionReceiver;
import app.alarm.BridgeMethodHandler;
import app.alarm.ScheduleAlarmHelper;
import app.alarm.SmsEventStreamHandler;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.regex.Pattern;

public final class MainActivity extends FlutterActivity {
    public String lastRoute;
    /**
     * unregisterSmsReceiver sends this sink a null event and then drops it.
     */
    public EventChannel.EventSink batteryEventSink;
    public final String smsChannelId = "sms_channel";
    public final String smsEventsChannelId = "sms_events";
    public final String batteryTestChannelId = "battery_test_channel";
    public final String batteryTestEventsChannelId = "battery_test_events";
    /**
     * Cache key for the engine; OwnerCommandReportSmsReceiver looks it up by the same literal.
     */
    public final String defaultEngineId = "default";

    /**
     * Null means no receiver is held, which unregisterSmsReceiver checks first.
     */
    public ActionReceiver smsReceiver;

    // Strips everything but digits and '+', and turns local numbers into +98 form.
    public static final String normalizePhoneNumber(MainActivity activity, String phone) {
        // Examples: "0 21-555" becomes "021555" and then "+9821555". "21555" is all digits and
        // also gains "+98". "+9821555" contains '+', so it is returned as is. An input with no
        // digits or '+' returns an empty string.
        String digits = Pattern.compile("[^0-9+]").matcher(phone).replaceAll("");
        if (digits.startsWith("0")) {
            return "+98".concat(digits.substring(1));
        }
        return Pattern.compile("[0-9]+").matcher(digits).matches() ? "+98".concat(digits) : digits;
    }

    public static void sendSms(int subscriptionId, String phone, String message) {
        // Sends a single-part text on the given SIM subscription, with no sent or delivery
        // PendingIntents.
        SmsManager.getSmsManagerForSubscriptionId(subscriptionId).sendTextMessage(phone, null, message, null, null);
        Log.d("DEBUG", "SMS sent to " + phone + " with subId=" + subscriptionId);
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Generated plugins are registered only when there is no delegate or its engine did not
        // come from the host.
        if (delegate == null || !delegate.isFlutterEngineFromHost()) ScheduleAlarmHelper.registerGeneratedPlugins(flutterEngine);

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        new MethodChannel(messenger, "assistant_insights_channel")
                .setMethodCallHandler(new BridgeMethodHandler(this, 0));
        // Caching the engine here lets code outside the activity find it under "default".
        FlutterEngineCache.getInstance().put(defaultEngineId, flutterEngine);
        new MethodChannel(messenger, smsChannelId)
                .setMethodCallHandler(new BridgeMethodHandler(this, 1));
        new MethodChannel(messenger, batteryTestChannelId)
                .setMethodCallHandler(new BridgeMethodHandler(this, 2));
        new EventChannel(messenger, smsEventsChannelId)
                .setStreamHandler(new SmsEventStreamHandler(this, 0));
        new EventChannel(messenger, batteryTestEventsChannelId)
                .setStreamHandler(new SmsEventStreamHandler(this, 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launchIntent = getIntent();
        // Sets a flag for Dart to open the battery health screen; apply writes asynchronously.
        if (launchIntent != null && launchIntent.getBooleanExtra("openBatteryHealth", false)) {
            getSharedPreferences("battery_test_navigation", Context.MODE_PRIVATE).edit()
                    .putBoolean("open_battery_health", true).apply();
        }
        Intent reminderIntent = getIntent();
        if (reminderIntent != null) {
            String target = reminderIntent.getStringExtra("assistant_reminder_target");
            // The reminder target is committed synchronously, then removed from the Intent so the
            // same Intent does not store it again.
            if (target != null) {
                getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
                        .putString("navigation", target).commit();
                reminderIntent.removeExtra("assistant_reminder_target");
            }
        }
    }

    @Override
    public void onDestroy() {
        unregisterSmsReceiver();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this new Intent.
        setIntent(intent);
        if (intent.getBooleanExtra("openBatteryHealth", false)) {
            getSharedPreferences("battery_test_navigation", Context.MODE_PRIVATE).edit()
                    .putBoolean("open_battery_health", true).apply();
        }
        String target = intent.getStringExtra("assistant_reminder_target");
        if (target != null) {
            getSharedPreferences("assistant_reminders_v1", Context.MODE_PRIVATE).edit()
                    .putString("navigation", target).commit();
            intent.removeExtra("assistant_reminder_target");
        }
        // Dart is notified only when a cached engine exists; otherwise the stored navigation
        // simply stays in preferences.
        FlutterEngine engine = FlutterEngineCache.getInstance().get(defaultEngineId);
        if (engine != null) new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "assistant_insights_channel")
                .invokeMethod("navigationPending", null, null);
    }

    public final void unregisterSmsReceiver() {
        // A null receiver means it was already released, so repeated calls only log.
        if (smsReceiver == null) {
            Log.d("DEBUG", "SMS_RECEIVER: Already unregistered");
            return;
        }
        try {
            unregisterReceiver(smsReceiver);
            Log.d("DEBUG", "SMS_RECEIVER: Unregistered successfully");
        } catch (IllegalArgumentException e) {
            Log.w("DEBUG", "SMS_RECEIVER: Already unregistered: " + e.getMessage());
        } catch (Exception e) {
            Log.e("DEBUG", "SMS_RECEIVER: Error unregistering: " + e.getMessage());
        } finally {
            // The finally block clears the receiver and the battery sink even when
            // unregisterReceiver throws, so later calls take the early return.
            smsReceiver = null;
            EventChannel.EventSink sink = batteryEventSink;
            if (sink != null) sink.success(null);
            batteryEventSink = null;
            Log.d("DEBUG", "SMS_RECEIVER: Resources cleared ✅");
        }
    }
}
