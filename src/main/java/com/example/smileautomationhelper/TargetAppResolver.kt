/*
 * Queries PackageManager in two ways: finding a package by a keyword in its launcher label, and
 * checking whether a package is installed. Both use the API 33 flag overloads when available and
 * the older int-flag calls otherwise. Any exception gives "" or false.
 */
package com.example.smileautomationhelper

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

object TargetAppResolver {

    fun findTargetPackage(context: Context, labelKeyword: String): String {
        return try {
            val pm = context.packageManager
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.queryIntentActivities(intent, 0)
            }
            // Takes the first launcher activity whose label contains the keyword, ignoring case.
            // An empty keyword matches the first entry, because every string contains "". No match
            // yields "".
            resolved
                .firstOrNull { resolveInfo ->
                    val label = resolveInfo.loadLabel(pm)?.toString().orEmpty()
                    label.contains(labelKeyword, ignoreCase = true)
                }
                ?.activityInfo
                ?.packageName
                .orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    fun isInstalled(context: Context, packageName: String): Boolean {
        // Blank names return false without querying PackageManager.
        if (packageName.isBlank()) return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // getPackageInfo throws for a package that is not installed, and the catch below
                // turns that into false.
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: Exception) {
            false
        }
    }
}
