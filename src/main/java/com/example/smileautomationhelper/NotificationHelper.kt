/*
 * Builds the persistent status notification for monitoring. createChannels registers a
 * low-importance channel on Android 8.0 and later. buildMonitoringNotification produces a
 * notification for that channel whose text reflects the monitoring flag and whose tap opens
 * MainActivity. On those versions the channel must exist before the notification is posted, or it
 * is not shown.
 */
package com.example.smileautomationhelper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

class NotificationHelper(private val context: Context) {

    companion object {
        const val CHANNEL_ID_MONITORING = "monitoring_channel"
        const val NOTIFICATION_ID_MONITORING = 1001
    }

    fun createChannels() {
        // Notification channels only exist from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val monitoringChannel = NotificationChannel(
            CHANNEL_ID_MONITORING,
            "감시 상태 알림",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "SmileAutomationHelper 감시 상태 표시"
        }

        // Creating a channel whose id already exists does not duplicate it, so repeated calls are
        // harmless.
        notificationManager.createNotificationChannel(monitoringChannel)
    }

    fun buildMonitoringNotification(isMonitoringEnabled: Boolean): Notification {
        val openAppIntent = Intent(context, MainActivity::class.java)
        // A fixed request code of 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // rebuilds; FLAG_IMMUTABLE is required when targeting API 31 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val stateText = if (isMonitoringEnabled) {
            "감시 시작됨"
        } else {
            "감시 중지됨"
        }

        // Ongoing stops the user swiping it away, and onlyAlertOnce keeps later updates silent.
        return NotificationCompat.Builder(context, CHANNEL_ID_MONITORING)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("SmileAutomationHelper")
            .setContentText(stateText)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "현재 상태: $stateText\n앱을 열어 접근성 상태와 감시 상태를 확인하세요."
                )
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }
}
