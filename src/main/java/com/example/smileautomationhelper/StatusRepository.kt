/*
 * Persists one AppStatus as a single JSON string in private SharedPreferences, so every component
 * using this class reads and writes the same latest status. getStatus parses the stored string
 * field by field with defaults, saveStatus serialises every field back, and update chains them as
 * a read-modify-write. Each call goes to preferences; nothing is cached in this class.
 */
package com.example.smileautomationhelper

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class StatusRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getStatus(): AppStatus {
        // Nothing stored yet gives a default AppStatus.
        val json = prefs.getString(KEY_STATUS_JSON, null) ?: return AppStatus()
        return try {
            val obj = JSONObject(json)
            // Each opt call falls back to its default when the key is missing or has the wrong
            // type, so JSON saved with fewer keys still loads.
            AppStatus(
                isMonitoringEnabled          = obj.optBoolean("isMonitoringEnabled", false),
                isForegroundServiceRunning   = obj.optBoolean("isForegroundServiceRunning", false),
                isAccessibilityServiceConnected = obj.optBoolean("isAccessibilityServiceConnected", false),
                targetPackage                = obj.optString("targetPackage", ""),
                isTargetAppInstalled         = obj.optBoolean("isTargetAppInstalled", false),
                currentForegroundPackage     = obj.optString("currentForegroundPackage", ""),
                isSmileForeground            = obj.optBoolean("isSmileForeground", false),
                isPhotoSendScreen            = obj.optBoolean("isPhotoSendScreen", false),
                currentWindowTexts           = obj.optString("currentWindowTexts", ""),
                lastDetectedNumber           = obj.optString("lastDetectedNumber", ""),
                isDashedNumberValid          = obj.optBoolean("isDashedNumberValid", false),
                numberReadStatus             = obj.optString("numberReadStatus", "아직 검사 안 함"),
                lastEventPackage             = obj.optString("lastEventPackage", ""),
                lastEventType                = obj.optString("lastEventType", ""),
                lastEventTime                = obj.optLong("lastEventTime", 0L),
                lastStatusMessage            = obj.optString("lastStatusMessage", "앱 시작")
            )
        } catch (e: Exception) {
            // Malformed JSON resets everything to defaults instead of throwing to the caller.
            AppStatus()
        }
    }

    fun saveStatus(status: AppStatus) {
        // Keys here must match those read in getStatus exactly; a mismatched key is silently read
        // back as its default.
        val obj = JSONObject().apply {
            put("isMonitoringEnabled",            status.isMonitoringEnabled)
            put("isForegroundServiceRunning",     status.isForegroundServiceRunning)
            put("isAccessibilityServiceConnected", status.isAccessibilityServiceConnected)
            put("targetPackage",                  status.targetPackage)
            put("isTargetAppInstalled",           status.isTargetAppInstalled)
            put("currentForegroundPackage",       status.currentForegroundPackage)
            put("isSmileForeground",              status.isSmileForeground)
            put("isPhotoSendScreen",              status.isPhotoSendScreen)
            put("currentWindowTexts",             status.currentWindowTexts)
            put("lastDetectedNumber",             status.lastDetectedNumber)
            put("isDashedNumberValid",            status.isDashedNumberValid)
            put("numberReadStatus",               status.numberReadStatus)
            put("lastEventPackage",               status.lastEventPackage)
            put("lastEventType",                  status.lastEventType)
            put("lastEventTime",                  status.lastEventTime)
            put("lastStatusMessage",              status.lastStatusMessage)
        }
        // apply commits to disk asynchronously but updates the in-memory preferences at once, so a
        // following getStatus in the same process sees this value.
        prefs.edit().putString(KEY_STATUS_JSON, obj.toString()).apply()
    }

    /**
     * The block's result replaces the whole stored record. Callers use copy, so fields they do not
     * name keep their current values.
     */
    fun update(block: (AppStatus) -> AppStatus) {
        val current = getStatus()
        saveStatus(block(current))
    }

    companion object {
        private const val PREF_NAME = "smile_helper_status"
        private const val KEY_STATUS_JSON = "status_json"
    }
}
