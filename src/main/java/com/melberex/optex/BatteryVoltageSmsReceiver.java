/*
 * Turns an incoming SMS into a battery voltage sample. The message parts are joined into one body,
 * VoltageParser extracts a voltage, and BatteryTestHelpers records it with the sender, the arrival
 * time and the body. Messages with no sender or no parsable voltage are ignored, and any exception
 * is logged rather than propagated.
 */
package com.melberex.optex;

import lambdas.SmsBodyExtractor;

import app.alarm.VoltageParser;

import app.battery.BatteryTestHelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.Objects;

import kotlin.collections.ArraysKt;

public final class BatteryVoltageSmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        // Only SMS_RECEIVED broadcasts are handled; a null intent reads as a null action and is
        // skipped.
        if (!Objects.equals(intent == null ? null : intent.getAction(), Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) return;
        try {
            SmsMessage[] messages =
                    Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (messages.length == 0) return;
            // The sender is read from the first part only.
            String phone = ArraysKt.first(messages).getDisplayOriginatingAddress();
            if (phone == null) return;
            // Parts are concatenated with no separator, prefix, suffix or limit (-1), each mapped
            // to text by SmsBodyExtractor(3).
            String body = ArraysKt.joinToString(messages, "", "", "", -1, "...", new SmsBodyExtractor(3));
            Double voltage = VoltageParser.parseVoltage(body);
            if (voltage == null) return;
            long arrivedAt = System.currentTimeMillis();
            BatteryTestHelpers.recordVoltageSample(context, phone, voltage, arrivedAt, body);
        } catch (Exception e) {
            Log.e("BatteryVoltageReceiver", "Failed to process SMS", e);
        }
    }
}
