/*
 * Drives MainActivity under Robolectric against the real SharedPreferences-backed stores. The
 * tests check that the screen shows the stored status and log, that the monitoring button starts
 * and stops the foreground service, and that saving a manual package changes the target. Each test
 * writes its data before setup, because onCreate and onResume read it.
 */
package com.example.smileautomationhelper

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.ServiceInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val statusRepository = StatusRepository(context)

    @Test
    fun showsStoredStatusAndLogAndRefreshesOnResume() {
        // Saved before setup so that the first render, which onResume runs during setup, already
        // sees it.
        statusRepository.saveStatus(
            AppStatus(isAccessibilityServiceConnected = true, lastDetectedNumber = "1234-5678-9012")
        )
        LogManager(context).add("첫 로그")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()

        assertTrue(activity.text(R.id.statusText).contains("접근성 서비스 연결: true"))
        assertTrue(activity.text(R.id.statusText).contains("감지된 번호: 1234-5678-9012"))
        // The field that was not saved keeps its AppStatus default, here the numberReadStatus
        // text.
        assertTrue(activity.text(R.id.statusText).contains("번호 읽기 상태: 아직 검사 안 함"))
        assertTrue(activity.text(R.id.logText).endsWith("] 첫 로그"))

        // Pausing and then resuming shows that render runs again in onResume, not only at
        // creation.
        controller.pause()
        statusRepository.update { it.copy(lastStatusMessage = "새 상태") }
        LogManager(context).add("둘째 로그")
        controller.resume()

        assertTrue(activity.text(R.id.statusText).contains("상태 메시지: 새 상태"))
        // Two lines: the first log and the second, joined by a newline.
        assertEquals(2, activity.text(R.id.logText).lines().size)
    }

    @Test
    fun monitoringButtonStartsAndStopsTheForegroundService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val button = activity.findViewById<Button>(R.id.monitoringButton)

        button.performClick()
        assertTrue(SettingsManager(context).isMonitoringEnabled())
        assertTrue(statusRepository.getStatus().isMonitoringEnabled)
        assertTrue(activity.text(R.id.statusText).contains("감시 사용: true"))
        assertEquals("감시 중지", button.text.toString())
        // This holds only when the Robolectric SDK is TIRAMISU or newer and the permission is not
        // yet granted, since setMonitoring asks for it only then.
        assertEquals(
            Manifest.permission.POST_NOTIFICATIONS,
            shadowOf(activity).lastRequestedPermission.requestedPermissions.single()
        )

        // The activity only records the start intent; the service is built from that intent here
        // so that its onCreate runs.
        val startIntent = shadowOf(activity).nextStartedService
        assertEquals(MonitoringForegroundService::class.java.name, startIntent.component?.className)
        val serviceController = Robolectric.buildService(MonitoringForegroundService::class.java, startIntent).create()
        val service = shadowOf(serviceController.get())
        assertEquals(NotificationHelper.NOTIFICATION_ID_MONITORING, service.lastForegroundNotificationId)
        val notification = service.lastForegroundNotification
        // The text is checked while the setting is true, which onCreate passes to
        // buildMonitoringNotification.
        assertEquals("감시 시작됨", shadowOf(notification).contentText)
        assertEquals(
            MainActivity::class.java.name,
            shadowOf(notification.contentIntent).savedIntent.component?.className
        )
        assertTrue(statusRepository.getStatus().isForegroundServiceRunning)
        // Reads the foreground service type declared in the manifest, as the package manager
        // parsed it.
        assertEquals(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            context.packageManager.getServiceInfo(startIntent.component!!, 0).foregroundServiceType
        )

        button.performClick()
        assertFalse(SettingsManager(context).isMonitoringEnabled())
        assertFalse(statusRepository.getStatus().isMonitoringEnabled)
        assertEquals("감시 시작", button.text.toString())
        assertEquals(
            MonitoringForegroundService::class.java.name,
            shadowOf(activity).nextStoppedService.component?.className
        )
        // Robolectric only records stopService, so the test runs destroy itself to reach
        // onDestroy.
        serviceController.destroy()
        assertFalse(statusRepository.getStatus().isForegroundServiceRunning)
    }

    @Test
    fun savingManualPackageMakesItTheTargetAndEmptyClearsIt() {
        SettingsManager(context).setManualTargetPackage("com.example.saved")
        // Only "com.example.manual" is installed, so isTargetAppInstalled becomes true for it
        // alone.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.manual" })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.manualPackageInput)
        val save = activity.findViewById<Button>(R.id.saveManualPackageButton)
        assertEquals("com.example.saved", input.text.toString())

        input.setText("  com.example.manual ")
        save.performClick()
        assertEquals("com.example.manual", SettingsManager(context).getManualTargetPackage())
        assertEquals("com.example.manual", statusRepository.getStatus().targetPackage)
        assertTrue(statusRepository.getStatus().isTargetAppInstalled)
        // These two lines sit next to each other in render's template, which is why the newline is
        // embedded here.
        assertTrue(activity.text(R.id.statusText).contains("대상 패키지: com.example.manual\n대상 앱 설치됨: true"))

        input.setText("")
        save.performClick()
        // Blank input clears the manual package, and with no launcher app installed the target
        // then resolves to empty and not installed.
        assertEquals("", SettingsManager(context).getManualTargetPackage())
        assertEquals("", statusRepository.getStatus().targetPackage)
        assertFalse(statusRepository.getStatus().isTargetAppInstalled)
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
