/*
 * Runs SmileAutomationAccessibilityService under Robolectric, connecting it by hand in connect,
 * and checks what it writes to StatusRepository and LogManager. It covers the resolved target on
 * connect, the number read from a photo-send window on each event, log lines written only when a
 * result changes with monitoring on, and the disconnected state after destroy. The target app is
 * installed with a launcher label before the service is created, so that connecting can resolve
 * it.
 */
package com.example.smileautomationhelper

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.accessibilityservice.IAccessibilityServiceClient
import android.accessibilityservice.IAccessibilityServiceConnection
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Binder
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmileAutomationAccessibilityServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val statusRepository = StatusRepository(context)
    private val logManager = LogManager(context)
    private lateinit var controller: ServiceController<SmileAutomationAccessibilityService>
    private lateinit var service: SmileAutomationAccessibilityService

    @Before
    fun connect() {
        // The label's case differs from "smile master 배송" in SettingsManagerTest, and the match
        // ignores case in both.
        installLauncherApp(TARGET, "Smile Master 배송")
        controller = Robolectric.buildService(SmileAutomationAccessibilityService::class.java).create()
        service = controller.get()
        // The host binds the service and hands it a connection, which calls onServiceConnected.
        IAccessibilityServiceClient.Stub.asInterface(service.onBind(Intent()))
            .init(IAccessibilityServiceConnection.Default(), 1, Binder())
        // Runs any connection work posted to the main looper, so onServiceConnected has finished
        // before a test reads the status.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun connectingStoresConnectedWithResolvedTarget() {
        // The manifest declares the service as Android binds it, with its config XML.
        val declared = context.packageManager.queryIntentServices(
            Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(context.packageName),
            PackageManager.GET_META_DATA
        ).single()
        assertEquals(SmileAutomationAccessibilityService::class.java.name, declared.serviceInfo.name)
        assertEquals(Manifest.permission.BIND_ACCESSIBILITY_SERVICE, declared.serviceInfo.permission)
        val config = AccessibilityServiceInfo(declared, context)
        // Without this capability the service would receive no window content to read.
        assertTrue(config.capabilities and AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT != 0)

        val status = statusRepository.getStatus()
        assertTrue(status.isAccessibilityServiceConnected)
        assertEquals(TARGET, status.targetPackage)
        assertTrue(status.isTargetAppInstalled)
        assertTrue(logManager.getLogs().last().endsWith("접근성 서비스가 연결되었습니다. targetPackage=$TARGET"))
    }

    @Test
    fun readsNumberBelowDoorLabelOnPhotoSendScreen() {
        SettingsManager(context).setMonitoringEnabled(true)
        // The count is taken after connecting, which has already written one line.
        val logsBefore = logManager.getLogs().size

        // Tops of 0, 100 and 150 put "사진전송" first and the number 50 px below "문앞".
        showAndSend(window(TARGET, textNode("사진전송", 0), textNode("문앞", 100), textNode("1234-5678-9012", 150)))
        var status = statusRepository.getStatus()
        assertTrue(status.isSmileForeground)
        assertTrue(status.isPhotoSendScreen)
        assertEquals("1234-5678-9012", status.lastDetectedNumber)
        assertTrue(status.isDashedNumberValid)
        assertEquals("정규식 일치 - OK", status.numberReadStatus)
        // Window texts are joined with " | " in child order.
        assertEquals("사진전송 | 문앞 | 1234-5678-9012", status.currentWindowTexts)
        assertEquals(logsBefore + 1, logManager.getLogs().size)

        // The same result again writes no log line.
        showAndSend(window(TARGET, textNode("사진전송", 0), textNode("문앞", 100), textNode("1234-5678-9012", 150)))
        assertEquals(logsBefore + 1, logManager.getLogs().size)

        // Twelve digits without dashes are still read but fail the dashed format, giving WAIT; as
        // a new result, it is logged.
        showAndSend(window(TARGET, textNode("사진전송", 0), textNode("문앞", 100), textNode("123456789012", 150)))
        status = statusRepository.getStatus()
        assertEquals("123456789012", status.lastDetectedNumber)
        assertFalse(status.isDashedNumberValid)
        assertEquals("형식 불일치 - WAIT", status.numberReadStatus)
        assertEquals(logsBefore + 2, logManager.getLogs().size)

        // With monitoring off a changed result is stored but not logged.
        SettingsManager(context).setMonitoringEnabled(false)
        // Although "사진전송" is shown, the package is not TARGET, and isPhotoSendScreen comes out
        // false.
        showAndSend(window("com.other.app", textNode("사진전송", 0), textNode("문앞", 100)))
        status = statusRepository.getStatus()
        assertEquals("com.other.app", status.currentForegroundPackage)
        assertFalse(status.isPhotoSendScreen)
        assertEquals("사진전송 화면 아님", status.numberReadStatus)
        assertEquals(logsBefore + 2, logManager.getLogs().size)
    }

    @Test
    fun interruptAndDestroyAreLoggedAndDestroyDisconnects() {
        service.onInterrupt()
        assertTrue(logManager.getLogs().last().endsWith("접근성 서비스가 인터럽트되었습니다."))

        // destroy runs onDestroy, which clears isAccessibilityServiceConnected and writes the last
        // log line.
        controller.destroy()
        assertFalse(statusRepository.getStatus().isAccessibilityServiceConnected)
        assertTrue(logManager.getLogs().last().endsWith("접근성 서비스가 종료되었습니다."))
    }

    private fun showAndSend(root: AccessibilityNodeInfo) {
        // The shadow serves this root as the active window, which the event handler then reads.
        shadowOf(service).setRootInActiveWindow(root)
        // The event sets no package; currentForegroundPackage comes from the root, as the
        // com.other.app case shows.
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
    }

    private companion object {
        const val TARGET = "com.example.delivery"
    }
}
