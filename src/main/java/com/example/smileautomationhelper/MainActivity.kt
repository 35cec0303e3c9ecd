/*
 * Shows the stored AppStatus and the log as text, and lets the user turn monitoring on or off and
 * set a manual target package. Each action writes to SettingsManager first, then mirrors the
 * result into StatusRepository, and then calls render, which reads both stores again. onResume
 * also renders, so anything written elsewhere while the screen was paused appears when it returns.
 * The manager fields are set in onCreate and must be in place before any click or onResume.
 */
package com.example.smileautomationhelper

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

class MainActivity : Activity() {

    private lateinit var settingsManager: SettingsManager
    private lateinit var statusRepository: StatusRepository
    private lateinit var logManager: LogManager

    private lateinit var statusText: TextView
    private lateinit var monitoringButton: Button
    private lateinit var manualPackageInput: EditText
    private lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        settingsManager = SettingsManager(this)
        statusRepository = StatusRepository(this)
        logManager = LogManager(this)

        statusText = findViewById(R.id.statusText)
        monitoringButton = findViewById(R.id.monitoringButton)
        manualPackageInput = findViewById(R.id.manualPackageInput)
        logText = findViewById(R.id.logText)

        manualPackageInput.setText(settingsManager.getManualTargetPackage())
        // The toggle is based on the stored setting, not the button text, so it stays correct if
        // another component changed the setting.
        monitoringButton.setOnClickListener { setMonitoring(!settingsManager.isMonitoringEnabled()) }
        findViewById<Button>(R.id.saveManualPackageButton).setOnClickListener { saveManualTargetPackage() }
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    /**
     * Stores the setting, starts or stops MonitoringForegroundService and records
     * isMonitoringEnabled. isForegroundServiceRunning is left to the service's own onCreate and
     * onDestroy.
     */
    private fun setMonitoring(enabled: Boolean) {
        settingsManager.setMonitoringEnabled(enabled)
        val serviceIntent = Intent(this, MonitoringForegroundService::class.java)
        if (enabled) {
            // 안드로이드 13부터 알림 표시에 POST_NOTIFICATIONS 권한 필요
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                // The permission dialog does not block, so the service start below runs without
                // waiting for the user's answer.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, a service started this way has to call startForeground promptly,
                // and MonitoringForegroundService does so in onCreate.
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        } else {
            stopService(serviceIntent)
        }
        statusRepository.update { it.copy(isMonitoringEnabled = enabled) }
        render()
    }

    private fun saveManualTargetPackage() {
        // Input is trimmed, so "  com.example.manual " is saved as "com.example.manual", and blank
        // input is saved as empty.
        settingsManager.setManualTargetPackage(manualPackageInput.text.toString().trim())
        // The resolved package can differ from what was typed, because SettingsManager falls back
        // to other sources when the manual package is not installed.
        val targetPackage = settingsManager.getResolvedTargetPackage()
        val isInstalled = TargetAppResolver.isInstalled(this, targetPackage)
        statusRepository.update {
            it.copy(targetPackage = targetPackage, isTargetAppInstalled = isInstalled)
        }
        render()
    }

    private fun render() {
        val status = statusRepository.getStatus()
        // Zero is the AppStatus default, meaning no event has been recorded yet, and it is shown
        // as a dash.
        val eventTime = if (status.lastEventTime == 0L) {
            "-"
        } else {
            DateFormat.format("yyyy-MM-dd HH:mm:ss", status.lastEventTime)
        }

        statusText.text = """
            접근성 서비스 연결: ${status.isAccessibilityServiceConnected}
            감시 사용: ${status.isMonitoringEnabled}
            감시 서비스 실행 중: ${status.isForegroundServiceRunning}
            대상 패키지: ${status.targetPackage}
            대상 앱 설치됨: ${status.isTargetAppInstalled}
            현재 전면 패키지: ${status.currentForegroundPackage}
            대상 앱 전면: ${status.isSmileForeground}
            사진전송 화면: ${status.isPhotoSendScreen}
            화면 텍스트: ${status.currentWindowTexts}
            감지된 번호: ${status.lastDetectedNumber}
            번호 형식 유효: ${status.isDashedNumberValid}
            번호 읽기 상태: ${status.numberReadStatus}
            마지막 이벤트 패키지: ${status.lastEventPackage}
            마지막 이벤트 종류: ${status.lastEventType}
            마지막 이벤트 시각: $eventTime
            상태 메시지: ${status.lastStatusMessage}
        """.trimIndent()

        monitoringButton.text = if (settingsManager.isMonitoringEnabled()) "감시 중지" else "감시 시작"
        logText.text = logManager.getLogs().joinToString("\n")
    }
}
