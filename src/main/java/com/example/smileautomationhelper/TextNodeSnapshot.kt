/*
 * Pairs a node's text with its on-screen bounds.
 */
package com.example.smileautomationhelper

import android.graphics.Rect

data class TextNodeSnapshot(
    val text: String,
    val bounds: Rect
)
