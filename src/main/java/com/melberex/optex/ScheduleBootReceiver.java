/*
 * Runs after device boot to restore two kinds of work. A saved battery test with status 0 is
 * either finished through BatteryTestHelpers once four hours have passed since its start, or
 * closed at boot with a health grade computed from its stored samples and its timeout rescheduled.
 * Whenever test state exists, the test's foreground service is stopped. Saved schedules are then
 * reloaded and re-registered with ScheduleAlarmHelper.
 */
package com.melberex.optex;

import app.alarm.ScheduleAlarmHelper;
import app.battery.BatteryTestHelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.plugin.common.EventChannel;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScheduleBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (context == null || intent == null) return;
            if (!Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) return;
            long now = System.currentTimeMillis();
            JSONObject battery = BatteryTestHelpers.loadState(context);
            if (battery != null) {
                // Any status other than 0, including a missing status read as -1, only stops the
                // foreground service.
                if (battery.optInt("status", -1) != 0) {
                    BatteryTestHelpers.stopTestForegroundService(context);
                } else {
                    // 14,400,000 ms is four hours; at or past that point since startedAtMillis the
                    // test is finished as expired.
                    if (now >= battery.getLong("startedAtMillis") + 14400000L) {
                        BatteryTestHelpers.finishIfExpired(context, battery, now, true);
                    } else {
                        // Otherwise the test is ended at boot time, with status 1 and
                        // endedAtMillis set to now.
                        battery.put("status", 1);
                        battery.put("endedAtMillis", now);
                        // An existing grade is kept; a grade is computed only when healthStatus is
                        // null or missing.
                        if (battery.isNull("healthStatus")) {
                            JSONArray samples = battery.optJSONArray("samples");
                            if (samples != null) {
                                long latest = Long.MIN_VALUE;
                                long firstDrop = Long.MAX_VALUE;
                                boolean hasDrop = false;
                                // One pass over the samples skips any received after now, tracks
                                // the newest arrival, and tracks the earliest arrival with voltage
                                // below 10.0. A missing receivedAtMillis reads as 0 and still
                                // counts. A missing voltage reads as NaN, which never counts as a
                                // drop.
                                for (int index = 0; index < samples.length(); index += 1) {
                                    JSONObject sample = samples.getJSONObject(index);
                                    long receivedAt = sample.optLong("receivedAtMillis");
                                    if (receivedAt <= now) {
                                        if (receivedAt > latest) latest = receivedAt;
                                        if (sample.optDouble("voltage") < 10.0) {
                                            hasDrop = true;
                                            if (receivedAt < firstDrop) firstDrop = receivedAt;
                                        }
                                    }
                                }
                                // The result locks at the first drop if there was one, otherwise
                                // at the newest sample.
                                long lockAt = hasDrop ? firstDrop : latest;
                                // Long.MIN_VALUE means no sample arrived at or before now, so no
                                // grade is written.
                                if (lockAt != Long.MIN_VALUE) {
                                    // Health grade by how long the voltage stayed up after the test started.
                                    int healthStatus = 3;
                                    // Without a drop the grade stays 3. With a drop, the elapsed
                                    // time from the start picks grade 0 up to 30 minutes, 1 up to
                                    // 90, 2 up to 180, and 3 beyond that; a drop before the start
                                    // counts as 0. For example, a first drop 45 minutes after the
                                    // start gives 2,700,000 ms, which is above 1,800,000 and at
                                    // most 5,400,000, so grade 1.
                                    if (hasDrop) {
                                        long elapsed = lockAt - battery.getLong("startedAtMillis");
                                        if (elapsed < 0L) elapsed = 0L;
                                        if (elapsed <= 1800000L) {
                                            healthStatus = 0;
                                        } else if (elapsed <= 5400000L) {
                                            healthStatus = 1;
                                        } else if (elapsed <= 10800000L) {
                                            healthStatus = 2;
                                        }
                                    }
                                    battery.put("healthStatus", healthStatus);
                                    battery.put("resultLockedAtMillis", lockAt);
                                }
                            }
                        }
                        BatteryTestHelpers.saveState(context, battery);
                        // The state is saved first, then the timeout is scheduled from the
                        // original start time.
                        BatteryTestHelpers.scheduleTestTimeout(context, battery.getLong("startedAtMillis"));
                    }
                    BatteryTestHelpers.stopTestForegroundService(context);
                    Map sampleMap = BatteryTestHelpers.toSampleMap(battery);
                    EventChannel.EventSink listener = BatteryTestHelpers.sampleListener;
                    // The Flutter listener, if attached, receives the updated samples.
                    if (listener != null) listener.success(sampleMap);
                }
            }

            // Schedules are reloaded from storage and passed back to saveAndScheduleAlarms,
            // because registered alarms do not survive a reboot.
            List savedSchedules = ScheduleAlarmHelper.loadSchedules(context);
            if (savedSchedules.isEmpty()) {
                android.util.Log.d("ScheduleBootReceiver", "onReceive: no saved schedules, skip");
                return;
            }
            android.util.Log.d("ScheduleBootReceiver", "onReceive: re-scheduling " + savedSchedules.size() + " schedule(s) after boot");
            ScheduleAlarmHelper.saveAndScheduleAlarms(context, savedSchedules);
        } catch (Throwable thrown) {
            // Any throwable is rethrown unchanged, including checked JSONException from getLong
            // and put.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked exception escape without being declared or wrapped.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
