/*
 * Result handler for Flutter method channel calls whose outcome only matters on failure: success
 * and notImplemented do nothing, and error logs the code and message under a tag and call name
 * chosen by kind.
 */
package app.alarm;

import android.util.Log;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;

public final class ReportCallback implements MethodChannel.Result {
    /**
     * Selects what is logged: 0 is ownerCommandReportReceived, 1 is markRelayDayAsSent, 2 is
     * addScheduleHistoryEntry, and any other value is markDeviceDayAsSent.
     */
    public final int kind;

    public ReportCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public final void notImplemented() {
    }

    @Override
    public final void success(Object obj) {
    }

    @Override
    public final void error(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("OwnerCommandReport", "ownerCommandReportReceived failed: " + errorCode + " " + errorMessage);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("RelayScheduledSmsReceiver", "markRelayDayAsSent failed: " + errorCode + " " + errorMessage);
                return;
            case 2:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("ScheduledSmsReceiver", "addScheduleHistoryEntry failed: " + errorCode + " " + errorMessage);
                return;
            // Every kind outside 0-2 falls here, so an unexpected value is logged as a
            // markDeviceDayAsSent failure rather than dropped.
            default:
                Intrinsics.checkNotNullParameter(errorCode, "errorCode");
                Log.e("ScheduledSmsReceiver", "markDeviceDayAsSent failed: " + errorCode + " " + errorMessage);
                return;
        }
    }
}
