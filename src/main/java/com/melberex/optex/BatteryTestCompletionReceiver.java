/*
 * Handles the battery test completion broadcast. It loads the saved test state, lets
 * BatteryTestHelpers finish it if it has expired, saves it, stops the test's foreground service,
 * and pushes the resulting samples to the Flutter listener when one is attached.
 */
package com.melberex.optex;

import app.battery.BatteryTestHelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

import org.json.JSONObject;

public final class BatteryTestCompletionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        JSONObject state = BatteryTestHelpers.loadState(context);
        // With no saved test, there is nothing to finish.
        if (state == null) return;
        BatteryTestHelpers.finishIfExpired(context, state, System.currentTimeMillis(), true);
        BatteryTestHelpers.saveState(context, state);
        BatteryTestHelpers.stopTestForegroundService(context);
        Map sampleMap = BatteryTestHelpers.toSampleMap(state);
        EventChannel.EventSink listener = BatteryTestHelpers.sampleListener;
        if (listener != null) listener.success(sampleMap);
    }
}
