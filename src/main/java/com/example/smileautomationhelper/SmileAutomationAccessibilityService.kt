/*
 * Watches accessibility events, checks whether the configured target package is in front and
 * showing the photo-send screen, reads the dashed number near the door label there, and writes the
 * whole result to StatusRepository. onServiceConnected builds the helpers and marks the service
 * connected, onAccessibilityEvent recomputes every status field on each event, and onDestroy marks
 * the service disconnected. Callbacks can arrive without onServiceConnected having run, so each
 * entry point calls ensureInitialized first. A log line is written only while monitoring is on and
 * the result signature has changed, so repeated identical events do not flood LogManager.
 */
package com.example.smileautomationhelper

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class SmileAutomationAccessibilityService : AccessibilityService() {

    private lateinit var statusRepository: StatusRepository
    private lateinit var logManager: LogManager
    private lateinit var settingsManager: SettingsManager
    private lateinit var nodeSearchHelper: NodeSearchHelper
    /**
     * Signature of the last logged result. The computed signature always contains separators and
     * is never empty, so the first event seen while monitoring is on is always logged.
     */
    private var lastLoggedSignature: String = ""

    override fun onServiceConnected() {
        super.onServiceConnected()

        statusRepository = StatusRepository(this)
        logManager = LogManager(this)
        settingsManager = SettingsManager(this)
        nodeSearchHelper = NodeSearchHelper()

        val targetPackage = settingsManager.getResolvedTargetPackage()
        val isInstalled = TargetAppResolver.isInstalled(this, targetPackage)

        // Read-modify-write of the persisted status; copy keeps fields this service does not own,
        // such as isForegroundServiceRunning.
        statusRepository.update {
            it.copy(
                isMonitoringEnabled = settingsManager.isMonitoringEnabled(),
                isAccessibilityServiceConnected = true,
                targetPackage = targetPackage,
                isTargetAppInstalled = isInstalled,
                lastStatusMessage = "접근성 서비스 연결됨"
            )
        }
        logManager.add("접근성 서비스가 연결되었습니다. targetPackage=$targetPackage")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        ensureInitialized()

        val targetPackage = settingsManager.getResolvedTargetPackage()
        val isTargetInstalled = TargetAppResolver.isInstalled(this, targetPackage)
        // rootInActiveWindow can be null, so the package falls back to the event's package and
        // then to an empty string.
        val rootNode = rootInActiveWindow
        val eventPackage = rootNode?.packageName?.toString()
            ?: event.packageName?.toString()
            ?: ""
        // The blank check matters: with an empty target, an empty eventPackage would otherwise
        // count as a match.
        val isSmileForeground = targetPackage.isNotBlank() && eventPackage == targetPackage
        // Short-circuit keeps the node search from running unless the target app is in front.
        val isPhotoSend = isSmileForeground && nodeSearchHelper.isPhotoSendScreen(rootNode)
        val windowTexts = nodeSearchHelper.buildWindowTextPreview(rootNode)
        val eventTypeText = eventTypeToString(event.eventType)

        // ① 숫자 읽기: 사진전송 화면이 확인된 경우에만 수행
        val readInfo = if (isPhotoSend) {
            // Outside the photo-send screen a fixed not-found result is used, so the stored number
            // from an earlier screen is cleared.
            nodeSearchHelper.readDashedNumberNearDoor(rootNode)
        } else {
            // 사진전송 화면 아닐 때는 스캔 안 함 - 이전 결과 초기화
            NumberReadInfo(false, "", false, "사진전송 화면 아님")
        }

        // ② 읽기 상태 메시지
        val numberReadStatus = when {
            // The first true branch wins. For example, a found door label with raw "" gives the
            // empty-string message, even though isExactMatch is also false.
            !isPhotoSend     -> "사진전송 화면 아님"
            !readInfo.foundDoorLabel -> "문앞 라벨 없음 - WAIT"
            readInfo.raw.isBlank()   -> "숫자 문자열 비어 있음 - WAIT"
            readInfo.isExactMatch    -> "정규식 일치 - OK"
            else                     -> "형식 불일치 - WAIT"
        }

        // ③ 로그용 서명 (raw + 상태 변화 포함)
        val signature = "$eventPackage|$isSmileForeground|$isPhotoSend|${readInfo.raw}|${readInfo.isExactMatch}|$eventTypeText"

        // Every event overwrites all of these fields, including the window text preview and the
        // event time.
        statusRepository.update {
            it.copy(
                isMonitoringEnabled = settingsManager.isMonitoringEnabled(),
                isAccessibilityServiceConnected = true,
                targetPackage = targetPackage,
                isTargetAppInstalled = isTargetInstalled,
                currentForegroundPackage = eventPackage,
                isSmileForeground = isSmileForeground,
                isPhotoSendScreen = isPhotoSend,
                currentWindowTexts = windowTexts,
                // ④ 숫자 필드 갱신
                lastDetectedNumber = readInfo.raw,
                isDashedNumberValid = readInfo.isExactMatch,
                numberReadStatus = numberReadStatus,
                // ⑤ 이벤트 정보
                lastEventPackage = eventPackage,
                lastEventType = eventTypeText,
                lastEventTime = System.currentTimeMillis(),
                lastStatusMessage = when {
                    isPhotoSend && readInfo.isExactMatch -> "사진전송 화면 / 번호 형식 OK"
                    isPhotoSend                         -> "사진전송 화면 / 번호 검사 중"
                    isSmileForeground                   -> "Smile Master 전면 감지"
                    else                                -> "접근성 이벤트 수신"
                }
            )
        }

        // The monitoring flag is read again here; it gates only logging, and the status above is
        // saved either way.
        if (settingsManager.isMonitoringEnabled() && signature != lastLoggedSignature) {
            lastLoggedSignature = signature
            logManager.add(
                "판별 결과: package=$eventPackage / smileForeground=$isSmileForeground / " +
                "photoSend=$isPhotoSend / number='${readInfo.raw}' / valid=${readInfo.isExactMatch}"
            )
        }
    }

    override fun onInterrupt() {
        // Needed because an interrupt can arrive before onServiceConnected has set the fields.
        ensureInitialized()
        logManager.add("접근성 서비스가 인터럽트되었습니다.")
    }

    override fun onDestroy() {
        ensureInitialized()
        statusRepository.update {
            it.copy(
                isAccessibilityServiceConnected = false,
                lastStatusMessage = "접근성 서비스 종료됨"
            )
        }
        logManager.add("접근성 서비스가 종료되었습니다.")
        // super is called last, after the disconnected state and the log entry are written.
        super.onDestroy()
    }

    /**
     * Creates any helper that is still unset, so callbacks that run before onServiceConnected do
     * not throw UninitializedPropertyAccessException.
     */
    private fun ensureInitialized() {
        if (!::statusRepository.isInitialized) {
            statusRepository = StatusRepository(this)
        }
        if (!::logManager.isInitialized) {
            logManager = LogManager(this)
        }
        if (!::settingsManager.isInitialized) {
            settingsManager = SettingsManager(this)
        }
        if (!::nodeSearchHelper.isInitialized) {
            nodeSearchHelper = NodeSearchHelper()
        }
    }

    /**
     * Unlisted types fall through to the number, e.g. 8192 yields "TYPE_8192".
     */
    private fun eventTypeToString(type: Int): String = when (type) {
        AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED    -> "TYPE_WINDOW_STATE_CHANGED"
        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED  -> "TYPE_WINDOW_CONTENT_CHANGED"
        AccessibilityEvent.TYPE_VIEW_FOCUSED            -> "TYPE_VIEW_FOCUSED"
        AccessibilityEvent.TYPE_VIEW_SCROLLED           -> "TYPE_VIEW_SCROLLED"
        AccessibilityEvent.TYPE_VIEW_CLICKED            -> "TYPE_VIEW_CLICKED"
        AccessibilityEvent.TYPE_WINDOWS_CHANGED         -> "TYPE_WINDOWS_CHANGED"
        else -> "TYPE_$type"
    }
}
