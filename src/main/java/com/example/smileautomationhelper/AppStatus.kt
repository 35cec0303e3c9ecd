package com.example.smileautomationhelper

/**
 * Each default is the value that StatusRepository.getStatus() falls back to.
 */
data class AppStatus(
    val isMonitoringEnabled: Boolean = false,
    val isForegroundServiceRunning: Boolean = false,
    val isAccessibilityServiceConnected: Boolean = false,
    val targetPackage: String = "",
    val isTargetAppInstalled: Boolean = false,
    val currentForegroundPackage: String = "",
    val isSmileForeground: Boolean = false,
    val isPhotoSendScreen: Boolean = false,
    val currentWindowTexts: String = "",
    val lastDetectedNumber: String = "",
    val isDashedNumberValid: Boolean = false,
    val numberReadStatus: String = "아직 검사 안 함",
    val lastEventPackage: String = "",
    val lastEventType: String = "",
    val lastEventTime: Long = 0L,
    val lastStatusMessage: String = "앱 시작"
)
