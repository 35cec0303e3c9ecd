/*
 * Started by MainActivity when monitoring is turned on. It posts the notification through
 * startForeground in onCreate, sets isForegroundServiceRunning in StatusRepository and clears it
 * in onDestroy. It refuses binding.
 */
package com.example.smileautomationhelper

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps NotificationHelper's monitoring notification in front while monitoring is on.
 */
class MonitoringForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        val notificationHelper = NotificationHelper(this)
        // The channels are created before the notification that uses them is built.
        notificationHelper.createChannels()
        startForeground(
            NotificationHelper.NOTIFICATION_ID_MONITORING,
            notificationHelper.buildMonitoringNotification(SettingsManager(this).isMonitoringEnabled())
        )
        StatusRepository(this).update { it.copy(isForegroundServiceRunning = true) }
    }

    override fun onDestroy() {
        StatusRepository(this).update { it.copy(isForegroundServiceRunning = false) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
