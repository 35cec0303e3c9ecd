package com.example.smileautomationhelper

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start command's host part: Robolectric launches MainActivity as Android would, and this
 * prints what the screen shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenLauncher {

    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Printing starts at the decor view so that every view in the layout is reached.
        printTexts(activity.window.decorView)
    }

    private fun printTexts(view: View) {
        // EditText and Button are tested before TextView because both are TextView subclasses. An
        // empty input prints its hint.
        when (view) {
            is EditText -> println("[입력] ${view.text.ifEmpty { view.hint }}")
            is Button -> println("[버튼] ${view.text}")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
