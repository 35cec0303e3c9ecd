package com.example.smileautomationhelper

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Installs a package with a launcher activity under the given label, as Android would list it. */
fun installLauncherApp(packageName: String, label: String) {
    val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    packageManager.installPackage(PackageInfo().apply { this.packageName = packageName })
    // The launcher entry is what makes the label findable; the package install alone only makes it
    // count as installed.
    packageManager.addResolveInfoForIntent(
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ResolveInfo().apply {
            // nonLocalizedLabel is returned as the label without a resource lookup.
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                this.packageName = packageName
                name = "$packageName.MainActivity"
            }
        }
    )
}

/** A text node at the given top, 40 px high and centred like the others. */
fun textNode(text: String, top: Int, visible: Boolean = true) = AccessibilityNodeInfo().apply {
    this.text = text
    isVisibleToUser = visible
    // Every node spans the same width and height, so nodes differ only by top: one at 100 spans
    // 100 to 140.
    setBoundsInScreen(Rect(0, top, 400, top + 40))
}

/** A window root of the given package holding the given nodes. */
fun window(packageName: String, vararg children: AccessibilityNodeInfo) = AccessibilityNodeInfo().apply {
    this.packageName = packageName
    isVisibleToUser = true
    children.forEach { shadowOf(this).addChild(it) }
}
