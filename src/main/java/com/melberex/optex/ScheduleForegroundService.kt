/*
 * Puts the app into the foreground with a fixed, silent, ongoing notification for scheduled
 * sending. Each start command recreates the low-importance channel on Android 8 and later and
 * builds a notification whose tap opens MainActivity. It then calls the foreground start, using
 * ForegroundServiceCompat on Android 14 and later and plain startForeground with id 9001 on older
 * versions.
 */
package com.melberex.optex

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
import android.util.Log

class ScheduleForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val channelId = "schedule_channel"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                "زمان\u200cبندی هوشمند",
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            channel.setSound(null, null)
            channel.enableVibration(false)
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT means a later call with an equal intent updates
        // this same PendingIntent, and FLAG_IMMUTABLE is required on Android 12 and later.
        val pi = PendingIntent.getActivity(
            this, 0, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, channelId)
        else
            @Suppress("DEPRECATION") Notification.Builder(this)

        val notification = builder
            .setContentTitle("زمان\u200cبندی هوشمند فعال است")
            .setContentText("ارسال دستورات در زمان تنظیم\u200cشده")
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentIntent(pi)
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundServiceCompat.startScheduleForeground(this, notification)
        } else {
            @Suppress("DEPRECATION")
            startForeground(9001, notification)
        }
        Log.d("ScheduleForegroundService", "ScheduleForegroundService started")
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and reposts the notification.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
