/*
 * Keeps an ongoing notification up while a battery test saved in SharedPreferences is active. Each
 * onStartCommand rereads the JSON state under the "state" key and stops the service unless its
 * status is 0. Otherwise it builds a low-importance channel, a text from the sample count and the
 * elapsed minutes, and a tap intent into MainActivity, then enters the foreground. Each new start
 * command therefore refreshes the shown text, and formatElapsedMinutes in the companion turns the
 * minute count into the displayed string.
 */
package com.melberex.optex

import app.alarm.BatteryTestNotificationState
import compat.ForegroundServiceCompat

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder

import org.json.JSONObject

/**
 * Foreground service that shows an ongoing notification while a battery test is running,
 * with the number of received reports and how much time has passed since the test started.
 * Stops itself when no test is running.
 */
class BatteryTestForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read the current battery test state from SharedPreferences
        val prefs = getSharedPreferences("battery_test_prefs", Context.MODE_PRIVATE)
        val stateJson = prefs.getString("state", null)
        val state = stateJson?.let {
            // Malformed JSON yields null here, which the check below treats the same as having no
            // saved state.
            try { JSONObject(it) } catch (_: Exception) { null }
        }

        // If no active test, stop immediately
        if (state == null || state.optInt("status", -1) != 0) {
            stopSelf()
            return START_NOT_STICKY
        }

        // A missing startedAtMillis reads as 0, and a missing samples array counts as
        // DEFAULT_SAMPLE_COUNT, which selects the waiting text below.
        val alertState = BatteryTestNotificationState(
            state.optLong("startedAtMillis"),
            state.optJSONArray("samples")?.length() ?: DEFAULT_SAMPLE_COUNT
        )

        // Create notification channel
        val channelId = "battery_test_alert_channel"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "هشدار پیامک تست باتری",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "نوتیفیکیشن باقی\u200cمانده تا دریافت گزارش تست باتری"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            }
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        // Format elapsed time from startedAtMillis to now
        val now = System.currentTimeMillis()
        val rawDiffMs = now - alertState.startedAtMillis
        // A start time in the future is clamped to zero elapsed time; the division by 60,000
        // truncates, so 150,000 ms shows as 2 minutes.
        val diffMs = if (rawDiffMs < 0) 0L else rawDiffMs
        val diffMinutes = diffMs / 60_000
        val contentText = if (alertState.sampleCount == 0) {
            "در انتظار گزارش پیامکی - ${formatElapsedMinutes(diffMinutes)} گذشته"
        } else {
            "${alertState.sampleCount} گزارش دریافت شده - ${formatElapsedMinutes(diffMinutes)} گذشته"
        }

        // Open app when notification is tapped
        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = "com.melberex.optex.action.OPEN_BATTERY_HEALTH"
            putExtra("openBatteryHealth", true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent that has the same
        // request code.
        val contentPi = PendingIntent.getActivity(
            this,
            4905,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, channelId)
        else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }).apply {
            setContentTitle("تست باتری و دریافت نتایج فعال است")
            setContentText(contentText)
            setSmallIcon(android.R.drawable.ic_lock_idle_charging)
            setContentIntent(contentPi)
            setOngoing(true)
            // Repeated start commands rebuild this notification, and only its first posting may
            // alert.
            setOnlyAlertOnce(true)
        }.build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceCompat.startBatteryTestForeground(this, notification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(9002, notification)
        }

        // START_STICKY lets the system recreate the service, which then rereads the saved state
        // and stops itself if the test has ended.
        return START_STICKY
    }

    companion object {
        const val DEFAULT_SAMPLE_COUNT = 0

        @JvmStatic
        fun formatElapsedMinutes(minutes: Long): String {
            // For 135 minutes, hours is 2 and remainingMinutes is 15, so both parts are written.
            // Below 60 minutes only the minute part appears, and 0 gives just 0 with the minute
            // suffix.
            val hours = minutes / 60
            val remainingMinutes = minutes % 60
            return buildString {
                if (hours > 0) {
                    append(hours)
                    append(" ساعت و ")
                }
                append(remainingMinutes)
                append(" دقیقه")
            }
        }
    }
}
