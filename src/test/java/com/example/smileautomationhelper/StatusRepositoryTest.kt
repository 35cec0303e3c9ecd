/*
 * Tests how StatusRepository stores AppStatus as JSON under "status_json" in
 * "smile_helper_status". Every field comes back as saved, and missing, malformed or partial JSON
 * yields the AppStatus defaults field by field.
 */
package com.example.smileautomationhelper

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StatusRepositoryTest {

    private val context = RuntimeEnvironment.getApplication()
    private val repository = StatusRepository(context)

    @Test
    fun everyFieldReadsBackAsSaved() {
        // Positional arguments follow the AppStatus constructor order, and every one of the
        // sixteen values differs from its default.
        val status = AppStatus(
            true, true, true, "pkg", true, "front", true, true, "texts",
            "1234-5678-9012", true, "정규식 일치 - OK", "event", "TYPE_VIEW_CLICKED", 42L, "msg"
        )
        repository.saveStatus(status)
        assertEquals(status, repository.getStatus())
    }

    @Test
    fun missingBrokenOrPartialJsonFallsBackToDefaults() {
        assertEquals(AppStatus(), repository.getStatus())

        val prefs = context.getSharedPreferences("smile_helper_status", Context.MODE_PRIVATE)
        // commit writes synchronously, so the next read sees the raw string.
        prefs.edit().putString("status_json", "{broken").commit()
        assertEquals(AppStatus(), repository.getStatus())

        prefs.edit().putString("status_json", """{"targetPackage":"pkg"}""").commit()
        assertEquals(AppStatus(targetPackage = "pkg"), repository.getStatus())
    }
}
