package com.melberex.optex;

import F.d_2;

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

import t1.c_2;

/**
 * Stores SMS reports of owner commands and applies them as reminder verification. If the default
 * engine is running, it also notifies the SMS channel.
 */
public final class OwnerCommandReportSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (!Objects.equals(intent == null ? null : intent.getAction(), Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) return;
        try {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages.length == 0) return;
            String phone = c_2.d0(messages).getDisplayOriginatingAddress();
            if (phone == null) return;
            String body = c_2.e0(messages, new SmsBodyExtractor(5));
            OwnerCommandReportStore reportStore = OwnerCommandReportStore.INSTANCE;
            // Non-command SMS are dropped before anything is stored or verified.
            if (!OwnerCommandReportStore.isOwnerCommand(body)) return;
            reportStore.storeReport(context, phone, body, System.currentTimeMillis());
            ReminderScheduler.INSTANCE.applyVerification(context, phone, body, System.currentTimeMillis());
            X0.c_2 engine = X0.h_2.b().a("default");
            // Without a running engine, the report is only stored.
            if (engine == null) return;
            new A0.i((d_2) engine.c.i, "sms_channel", 24)
                    .L("ownerCommandReportReceived", null, new ReportCallback(0));
        } catch (Exception e) {
            // Failures are logged and never thrown out of the receiver.
            android.util.Log.e("OwnerCommandReport", "Failed to process owner report SMS", e);
        }
    }
}
