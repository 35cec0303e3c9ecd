package com.example.smileautomationhelper

import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val settings = SettingsManager(context)

    @Test
    fun resolvesInstalledManualThenCachedThenLauncherLabel() {
        // With nothing set and nothing installed, the target resolves to empty.
        assertEquals("", settings.getResolvedTargetPackage())

        // A manual package that is not installed falls through to the launcher label, case aside.
        settings.setManualTargetPackage("com.example.missing")
        installLauncherApp("com.example.other", "Other App")
        // The label differs from the other test's label only in case and still matches; the first
        // app's label does not match.
        installLauncherApp("com.example.delivery", "smile master 배송")
        assertEquals("com.example.delivery", settings.getResolvedTargetPackage())

        // Found once, it is cached: it stays the target while installed, without its launcher entry.
        shadowOf(context.packageManager).removeResolveInfosForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            "com.example.delivery"
        )
        // The launcher entry is gone, so only the cached package can give this result.
        assertEquals("com.example.delivery", settings.getResolvedTargetPackage())

        // Once the manual package is installed, it outranks the cached one.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.example.missing" })
        assertEquals("com.example.missing", settings.getResolvedTargetPackage())
    }
}
