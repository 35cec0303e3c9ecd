package com.example.smileautomationhelper

import android.content.Context
import android.content.SharedPreferences

class SettingsManager(context: Context) {

    companion object {
        private const val PREF_NAME = "smile_helper_prefs"

        private const val KEY_MONITORING_ENABLED = "monitoring_enabled"
        private const val KEY_MANUAL_TARGET_PACKAGE = "manual_target_package"
        private const val KEY_LAST_RESOLVED_TARGET_PACKAGE = "last_resolved_target_package"

        // 패키지명을 알고 있다면 아래 값을 직접 넣거나, 앱의 수동 패키지명 입력 기능을 사용 가능.
        const val HARDCODED_TARGET_PACKAGE = ""

        const val TARGET_APP_LABEL_KEYWORD = "Smile Master"
    }

    private val appContext = context.applicationContext
    /**
     * Holding the application context avoids retaining a passed-in Activity.
     */
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isMonitoringEnabled(): Boolean {
        return prefs.getBoolean(KEY_MONITORING_ENABLED, false)
    }

    fun setMonitoringEnabled(enabled: Boolean) {
        // apply() writes asynchronously, but reads in this process see the new value immediately.
        prefs.edit().putBoolean(KEY_MONITORING_ENABLED, enabled).apply()
    }

    fun setManualTargetPackage(packageName: String) {
        prefs.edit().putString(KEY_MANUAL_TARGET_PACKAGE, packageName).apply()
    }

    fun getManualTargetPackage(): String {
        return prefs.getString(KEY_MANUAL_TARGET_PACKAGE, "") ?: ""
    }

    /**
     * 자동 전송 대상 패키지명을 반환합니다.
     *
     * 우선순위:
     * 1. HARDCODED_TARGET_PACKAGE
     * 2. 앱 화면에서 직접 입력한 manual package
     * 3. 마지막으로 성공적으로 찾은 package
     * 4. 설치된 앱 목록에서 "Smile Master" 라벨 자동 검색
     *
     * 패키지명을 찾지 못하면 빈 문자열을 반환합니다.
     */
    fun getResolvedTargetPackage(): String {
        // 1. 패키지명을 직접 알고 있는 경우 하드코딩값이 최우선
        if (HARDCODED_TARGET_PACKAGE.isNotBlank()) {
            return HARDCODED_TARGET_PACKAGE
        }

        // 2. 사용자가 수동 입력한 패키지명을 우선 검증
        val manualPackage = getManualTargetPackage().trim()
        // A manual entry that is not installed is skipped but kept, not erased.
        if (manualPackage.isNotBlank() && TargetAppResolver.isInstalled(appContext, manualPackage)) {
            return manualPackage
        }

        // 3. 마지막으로 성공했던 패키지명 재사용
        val cachedPackage = prefs.getString(KEY_LAST_RESOLVED_TARGET_PACKAGE, "") ?: ""
        // A stale cached package is skipped, not cleared.
        if (cachedPackage.isNotBlank() && TargetAppResolver.isInstalled(appContext, cachedPackage)) {
            return cachedPackage
        }

        // 4. 설치된 앱 중 이름이 Smile Master인 앱을 자동 검색
        val autoPackage = TargetAppResolver.findTargetPackage(
            context = appContext,
            labelKeyword = TARGET_APP_LABEL_KEYWORD
        )

        if (autoPackage.isNotBlank()) {
            // Only auto-detected packages are cached; manual or hardcoded hits are never written
            // here.
            prefs.edit().putString(KEY_LAST_RESOLVED_TARGET_PACKAGE, autoPackage).apply()
            return autoPackage
        }

        // An empty result means no target was resolved, and callers must check it.
        return ""
    }
}
