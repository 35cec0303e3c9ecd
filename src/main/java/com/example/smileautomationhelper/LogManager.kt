/*
 * Keeps a rolling log in SharedPreferences: add reads every stored line back, appends a
 * time-stamped one, trims the list and rewrites the whole string, so each call does a full read
 * and write.
 */
package com.example.smileautomationhelper

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateFormat

/**
 * Time-stamped log lines, one per line in a single SharedPreferences string; only the newest
 * MAX_LINES are kept.
 */
class LogManager(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun add(message: String) {
        val time = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis())
        // With 200 lines stored, the new line makes 201 and takeLast drops the oldest.
        val lines = (getLogs() + "[$time] $message").takeLast(MAX_LINES)
        prefs.edit().putString(KEY_LOGS, lines.joinToString("\n")).apply()
    }

    fun getLogs(): List<String> {
        val text = prefs.getString(KEY_LOGS, "") ?: ""
        return if (text.isEmpty()) emptyList() else text.split("\n")
    }

    companion object {
        private const val PREF_NAME = "smile_helper_logs"
        private const val KEY_LOGS = "logs"
        private const val MAX_LINES = 200
    }
}
