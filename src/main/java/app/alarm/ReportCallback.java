package app.alarm;

import android.util.Log;

import g1.o_2;

/**
 * kind picks which failure message is logged; success and not-implemented replies do nothing for
 * any kind.
 */
public final class ReportCallback implements o_2 {
    public final int kind;

    public ReportCallback(int kind) {
        this.kind = kind;
    }

    private void noOpD() {
    }

    private void noOpE() {
    }

    private void noOpF() {
    }

    private void noOpG() {
    }

    private void noOpH(Object obj) {
    }

    private void noOpI(Object obj) {
    }

    private void noOpJ(Object obj) {
    }

    private void noOpK(Object obj) {
    }

    @Override // g1.o_2
    public final void c() {
        switch (this.kind) {
        }
    }

    @Override // g1.o_2
    public final void b(Object obj) {
        switch (this.kind) {
        }
    }

    @Override // g1.o_2
    public final void a(String errorCode, String errorMessage, Object errorDetails) {
        switch (this.kind) {
            case 0:
                D1.i.e(errorCode, "errorCode");
                Log.e("OwnerCommandReport", "ownerCommandReportReceived failed: " + errorCode + " " + errorMessage);
                return;
            case 1:
                D1.i.e(errorCode, "errorCode");
                Log.e("RelayScheduledSmsReceiver", "markRelayDayAsSent failed: " + errorCode + " " + errorMessage);
                return;
            case 2:
                D1.i.e(errorCode, "errorCode");
                Log.e("ScheduledSmsReceiver", "addScheduleHistoryEntry failed: " + errorCode + " " + errorMessage);
                return;
            // Every kind other than 0, 1 or 2 lands here, so an unexpected kind is logged as a
            // markDeviceDayAsSent failure.
            default:
                D1.i.e(errorCode, "errorCode");
                Log.e("ScheduledSmsReceiver", "markDeviceDayAsSent failed: " + errorCode + " " + errorMessage);
                return;
        }
    }
}
