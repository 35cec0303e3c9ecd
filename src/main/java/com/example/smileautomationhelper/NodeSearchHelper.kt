/*
 * Walks an accessibility node tree into a flat list of text snapshots, each with its screen
 * bounds, and answers questions about the screen from that list. It builds a short text preview,
 * detects the photo-send screen, and finds the number-like text closest below the "문앞" label.
 * collectTextNodes is the one traversal every public method goes through, and nothing is cached,
 * so each call re-reads the tree. Number reading prefers 4-4-4 dashed matches over looser digit
 * runs and ranks each group by scoreCandidate distance from the label.
 */
package com.example.smileautomationhelper

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.absoluteValue

class NodeSearchHelper {

    /**
     * Matches three dash-separated groups of four digits, e.g. "1234-5678-9012"; find() also picks
     * it out of longer text.
     */
    private val exactDashedRegex = Regex("""\d{4}-\d{4}-\d{4}""")
    /**
     * A digit followed by at least three digits or dashes, so "12-3" or "2024" qualify; matching
     * is greedy, so the whole run is taken.
     */
    private val looseNumberRegex = Regex("""\d[\d-]{3,}""")

    /**
     * Order follows the depth-first traversal, and repeated texts from different nodes keep only
     * their first occurrence.
     */
    fun collectVisibleTexts(root: AccessibilityNodeInfo?): List<String> {
        return collectTextNodes(root).map { it.text }.distinct()
    }

    fun buildWindowTextPreview(root: AccessibilityNodeInfo?): String {
        return collectVisibleTexts(root)
            .take(15)
            .joinToString(" | ")
    }

    fun isPhotoSendScreen(root: AccessibilityNodeInfo?): Boolean {
        val texts = collectVisibleTexts(root)
        val hasPhotoSend = texts.any {
            it.contains("사진전송") || it.contains("사진 전송")
        }
        val hasDoorLabel = texts.any { it.contains("문앞") }
        // Needs an exact match, so longer texts that merely contain "전송" do not count as the send
        // button.
        val hasSendButton = texts.any { it == "전송" }

        // Photo-send wording alone is not enough; it must appear together with the door label or
        // the bare send button.
        return hasPhotoSend && (hasDoorLabel || hasSendButton)
    }

    fun readDashedNumberNearDoor(root: AccessibilityNodeInfo?): NumberReadInfo {
        val textNodes = collectTextNodes(root)

        if (textNodes.isEmpty()) {
            return NumberReadInfo(
                foundDoorLabel = false,
                raw = "",
                isExactMatch = false,
                debugReason = "화면 텍스트 노드 없음"
            )
        }

        // If several nodes contain the label, the first in traversal order becomes the anchor.
        val doorNode = textNodes.firstOrNull { it.text.contains("문앞") }
            ?: return NumberReadInfo(
                foundDoorLabel = false,
                raw = "",
                isExactMatch = false,
                debugReason = "문앞 라벨 없음"
            )

        val exactCandidates = mutableListOf<Pair<TextNodeSnapshot, String>>()
        val looseCandidates = mutableListOf<Pair<TextNodeSnapshot, String>>()

        for (node in textNodes) {
            // This identity check skips only this snapshot; a content-description snapshot of the
            // same view is a separate object and is still scanned.
            if (node === doorNode) continue

            val exact = extractExactDashedNumber(node.text)
            if (exact != null) {
                exactCandidates.add(node to exact)
                // A node with an exact match never also becomes a loose candidate.
                continue
            }

            val loose = extractLooseNumber(node.text)
            if (loose != null) {
                looseCandidates.add(node to loose)
            }
        }

        // Lowest score wins, and ties keep the earlier node in traversal order.
        val exactBest = exactCandidates.minByOrNull { (node, _) ->
            scoreCandidate(doorNode.bounds, node.bounds)
        }

        if (exactBest != null) {
            return NumberReadInfo(
                foundDoorLabel = true,
                raw = exactBest.second,
                isExactMatch = true,
                debugReason = "문앞 근처 exact 번호 발견"
            )
        }

        val looseBest = looseCandidates.minByOrNull { (node, _) ->
            scoreCandidate(doorNode.bounds, node.bounds)
        }

        return if (looseBest != null) {
            NumberReadInfo(
                foundDoorLabel = true,
                raw = looseBest.second,
                isExactMatch = exactDashedRegex.matches(looseBest.second),
                debugReason = "문앞 근처 loose 번호 발견"
            )
        } else {
            NumberReadInfo(
                foundDoorLabel = true,
                raw = "",
                isExactMatch = false,
                debugReason = "문앞 아래 번호를 찾지 못함"
            )
        }
    }

    private fun extractExactDashedNumber(text: String): String? {
        return exactDashedRegex.find(text)?.value
    }

    private fun extractLooseNumber(text: String): String? {
        return looseNumberRegex.find(text)?.value
    }

    /**
     * A visible node can add two snapshots, its text and its content description, both with the
     * node's bounds.
     */
    private fun collectTextNodes(root: AccessibilityNodeInfo?): List<TextNodeSnapshot> {
        val result = mutableListOf<TextNodeSnapshot>()

        fun traverse(node: AccessibilityNodeInfo?) {
            if (node == null) return

            // 보이지 않는 노드도 자식은 계속 탐색
            if (node.isVisibleToUser) {
                val text = node.text?.toString()?.trim().orEmpty()
                val desc = node.contentDescription?.toString()?.trim().orEmpty()

                if (text.isNotBlank()) {
                    result.add(
                        TextNodeSnapshot(
                            text = text,
                            bounds = boundsOf(node)
                        )
                    )
                }

                if (desc.isNotBlank()) {
                    result.add(
                        TextNodeSnapshot(
                            text = desc,
                            bounds = boundsOf(node)
                        )
                    )
                }
            }

            // Children are visited even when their parent is not visible to the user.
            for (i in 0 until node.childCount) {
                traverse(node.getChild(i))
            }
        }

        traverse(root)
        // The key joins text and flattened bounds, so the same text at two positions stays as two
        // snapshots.
        return result.distinctBy { it.text + "|" + it.bounds.flattenToString() }
    }

    private fun boundsOf(node: AccessibilityNodeInfo): Rect {
        val rect = Rect()
        node.getBoundsInScreen(rect)
        return rect
    }

    /**
     * Lower means closer, and vertical distance weighs ten times horizontal. Anchor top 400,
     * centerX 300: a candidate at top 460, centerX 500 scores 60*10+200=800, while one at top 380
     * scores (5000+20)*10=50200. Anything above the label therefore ranks behind candidates below
     * it unless the downward gap exceeds 5000 pixels.
     */
    private fun scoreCandidate(anchor: Rect, candidate: Rect): Int {
        val verticalScore = if (candidate.top >= anchor.top) {
            candidate.top - anchor.top
        } else {
            5000 + (anchor.top - candidate.top).absoluteValue
        }

        val horizontalScore = (candidate.centerX() - anchor.centerX()).absoluteValue

        return verticalScore * 10 + horizontalScore
    }
}
