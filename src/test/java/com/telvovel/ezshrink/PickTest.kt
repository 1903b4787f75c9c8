/*
 * Robolectric UI tests for picking a video. They check the picker intent's action and mime filter,
 * the summary line built from the probed facts and the suggested output name. They also check that
 * a second pick replaces the first, and the error for a video with no duration.
 */
package com.telvovel.ezshrink

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PickTest {
    init { Host.boot() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun pick(uri: android.net.Uri, button: String = "Pick video"): Intent {
        rule.onNodeWithText(button).performClick()
        return Host.answerPicker(rule.activity, uri)
    }

    private fun waitFor(text: String) = rule.waitUntil(5000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun showsThePickedVideoAndReplacesIt() {
        val picker = pick(Host.video("clip.mp4", 2 * 1048576, 1920, 1080, 60_000_000, fps = 30, bitrate = 8_000_000))
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        assertEquals(listOf("video/*"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        waitFor("clip.mp4")
        // From Host.video's facts: 2 × 1048576 bytes shows as 2.0 MB, 60_000_000 µs as 1:00, and
        // video/avc as H.264, matching VideoProbe.codecLabel.
        rule.onNodeWithText("2.0 MB · 1:00 · 1920×1080 · 30 fps · H.264 · 8.0 Mbps").assertExists()
        rule.onNodeWithText("clip-ezshrink.mp4").assertExists()

        pick(Host.video("beach.mov", 1048576, 1280, 720, 5_000_000), "Pick another")
        waitFor("beach.mov")
        rule.onNodeWithText("beach-ezshrink.mp4").assertExists()
        rule.onNodeWithText("clip.mp4").assertDoesNotExist()
    }

    @Test fun aVideoWithNoLengthShowsTheError() {
        // Duration 0 makes Host.video set no KEY_DURATION, so the probe reports durationUs 0.
        pick(Host.video("broken.mp4", 1000, 640, 480, 0))
        waitFor("Can't read this video. Try another file.")
    }
}
