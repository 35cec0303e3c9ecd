/*
 * Tests NodeSearchHelper.readDashedNumberNearDoor on windows built from TestFixtures nodes, whose
 * tops set the vertical order. An exact dashed number beats a nearer loose one, a number below the
 * "문앞" label beats one above it, and a missing label is reported through foundDoorLabel and
 * debugReason.
 */
package com.example.smileautomationhelper

import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NodeSearchHelperTest {

    private val helper = NodeSearchHelper()

    private fun read(vararg nodes: AccessibilityNodeInfo) =
        helper.readDashedNumberNearDoor(window("app", *nodes))

    @Test
    fun exactNumberWinsOverANearerLooseOne() {
        // The loose number is 50 px below the label and the exact one 300 px below it, yet the
        // exact one is chosen.
        val info = read(textNode("문앞", 100), textNode("56781234", 150), textNode("1111-2222-3333", 400))
        assertEquals("1111-2222-3333", info.raw)
        assertTrue(info.isExactMatch)
    }

    @Test
    fun nearestBelowTheLabelWinsOverOneAbove() {
        val info = read(textNode("9999-9999-9999", 90), textNode("문앞", 100), textNode("1111-2222-3333", 900))
        assertEquals("1111-2222-3333", info.raw)
    }

    @Test
    fun labelTextIsNeverReadButChildrenOfInvisibleNodesAre() {
        // The number shares the label's node, so nothing is read and raw stays empty.
        assertEquals("", read(textNode("문앞 1111-2222-3333", 100)).raw)

        // The invisible node's own text, nearer the label, is not read; its child is.
        val hidden = textNode("0000-0000-0000", 120, visible = false)
        shadowOf(hidden).addChild(textNode("1111-2222-3333", 150))
        val info = read(textNode("문앞", 100), hidden)
        assertEquals("1111-2222-3333", info.raw)
    }

    @Test
    fun screenWithoutDoorLabelSaysSo() {
        val info = read(textNode("1111-2222-3333", 150))
        assertFalse(info.foundDoorLabel)
        assertEquals("문앞 라벨 없음", info.debugReason)
    }
}
