/*
 * Result of one number read near the door label; defaults describe an empty result.
 */
package com.example.smileautomationhelper

data class NumberReadInfo(
    val foundDoorLabel: Boolean = false,
    val raw: String = "",
    val isExactMatch: Boolean = false,
    val debugReason: String = ""
)
