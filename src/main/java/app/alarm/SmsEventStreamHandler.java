/*
 * Connects a Flutter event channel to one of two native sources chosen by kind. For SMS, onListen
 * removes any receiver already held by the activity, stores the sink on the activity, and
 * registers a new high-priority receiver for incoming SMS broadcasts; onCancel unregisters it. For
 * battery tests, the sink goes into a static listener field on BatteryTestHelpers, which is
 * cleared on cancel, and any non-null map returned by restoring saved state is sent to the sink at
 * once.
 */
package app.alarm;

import android.content.IntentFilter;
import android.util.Log;

import app.battery.BatteryTestHelpers;

import io.flutter.plugin.common.EventChannel;

import com.melberex.optex.MainActivity;

import java.util.Map;

import org.json.JSONException;

/* kind 0 streams incoming SMS; any other kind streams battery test updates. */
public final class SmsEventStreamHandler implements EventChannel.StreamHandler {
    public final int kind;
    public final MainActivity activity;

    public SmsEventStreamHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(Object arguments) {
        switch (this.kind) {
            case 0:
                Log.d("DEBUG", "SMS_RECEIVER : onCancel -> unregistering receiver");
                this.activity.unregisterSmsReceiver();
                return;
            default:
                BatteryTestHelpers.sampleListener = null;
                return;
        }
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink sink) {
        switch (this.kind) {
            case 0:
                MainActivity activity = this.activity;
                Log.d("DEBUG", "SMS_RECEIVER : onListen -> registering receiver");
                // Unregistering first keeps at most one receiver registered when onListen runs
                // again without an onCancel in between.
                if (activity.smsReceiver != null) {
                    Log.d("DEBUG", "SMS_RECEIVER: Canceling existing receiver first");
                    activity.unregisterSmsReceiver();
                }
                activity.batteryEventSink = sink;
                activity.smsReceiver = new ActionReceiver(0, activity);
                IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
                // 1000 is the highest priority an IntentFilter accepts, so this receiver asks to
                // be among the first to get the ordered SMS_RECEIVED broadcast.
                intentFilter.setPriority(1000);
                activity.registerReceiver(activity.smsReceiver, intentFilter);
                Log.d("DEBUG", "SMS_RECEIVER: Receiver registered ✅");
                return;
            default:
                // The listener is set before restoring, so it stays in place even when restoring
                // fails and only an error is sent.
                BatteryTestHelpers.sampleListener = sink;
                Map completedTestSummary;
                try {
                    completedTestSummary = BatteryTestHelpers.restoreState(this.activity);
                } catch (JSONException e) {
                    sink.error("BATTERY_STATE_ERROR", e.getMessage(), null);
                    return;
                }
                // When restoring returns null, nothing is sent and the sink waits for later
                // samples through the listener field.
                if (completedTestSummary != null) {
                    sink.success(completedTestSummary);
                    return;
                }
                return;
        }
    }
}
