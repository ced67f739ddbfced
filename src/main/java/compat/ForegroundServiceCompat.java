/*
 * Puts a service into the foreground through the three-argument startForeground, with the
 * data-sync type and a fixed notification id for each service: 9002 for the battery test and 9001
 * for the schedule, the ids the tests read back.
 */
package compat;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

/**
 * API 34+ foreground starts, with the foreground-service type the manifest gives each service.
 */
public final class ForegroundServiceCompat {
    public static void startBatteryTestForeground(Service service, Notification notification) {
        service.startForeground(9002, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }

    public static void startScheduleForeground(Service service, Notification notification) {
        service.startForeground(9001, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
}
