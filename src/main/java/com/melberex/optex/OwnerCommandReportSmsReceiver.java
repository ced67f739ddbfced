/*
 * Handles SMS reports for owner commands. The parts are joined into one body. If
 * OwnerCommandReportStore recognizes it as an owner command, the report is stored and passed to
 * ReminderScheduler.applyVerification. Dart is then notified through ownerCommandReportReceived on
 * "sms_channel", using the engine MainActivity cached under "default". Other bodies stop early,
 * and any exception is logged.
 */
package com.melberex.optex;

import lambdas.SmsBodyExtractor;

import app.alarm.OwnerCommandReportStore;
import app.alarm.ReminderScheduler;
import app.alarm.ReportCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.Objects;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

import kotlin.collections.ArraysKt;

public final class OwnerCommandReportSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (!Objects.equals(intent == null ? null : intent.getAction(), Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) return;
        try {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages.length == 0) return;
            String phone = ArraysKt.first(messages).getDisplayOriginatingAddress();
            if (phone == null) return;
            // This uses the same joining as the voltage receiver, but with SmsBodyExtractor(5) as
            // the mapper.
            String body = ArraysKt.joinToString(messages, "", "", "", -1, "...", new SmsBodyExtractor(5));
            OwnerCommandReportStore reportStore = OwnerCommandReportStore.INSTANCE;
            if (!OwnerCommandReportStore.isOwnerCommand(body)) return;
            reportStore.storeReport(context, phone, body, System.currentTimeMillis());
            // Each call reads the clock separately, so the stored and verified timestamps can
            // differ slightly.
            ReminderScheduler.INSTANCE.applyVerification(context, phone, body, System.currentTimeMillis());
            FlutterEngine engine = FlutterEngineCache.getInstance().get("default");
            // Without a cached engine the report is still stored and verified; only the Dart
            // notification is skipped.
            if (engine == null) return;
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "sms_channel")
                    .invokeMethod("ownerCommandReportReceived", null, new ReportCallback(0));
        } catch (Exception e) {
            android.util.Log.e("OwnerCommandReport", "Failed to process owner report SMS", e);
        }
    }
}
