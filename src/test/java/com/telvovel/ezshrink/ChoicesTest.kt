/*
 * Robolectric UI tests for the format and mode choices. Each test registers fake encoders through
 * Host before launching MainActivity. It then checks which format buttons are enabled and which
 * encoder line is shown, and how Smallest and Target size react to a picked 4K video. It also
 * checks that the chosen format and preset survive a relaunch and fall back when their encoder
 * disappears.
 */
package com.telvovel.ezshrink

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.telvovel.ezshrink.core.BitrateMath
import com.telvovel.ezshrink.core.VideoFacts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
class ChoicesTest {
    /**
     * Runs before the rule field below is initialised, so every test instance starts from reset
     * job state and a cleared view-model factory.
     */
    init { Host.boot() }

    /**
     * An empty rule, because each test launches and relaunches the activity itself through
     * ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun start() = ActivityScenario.launch(MainActivity::class.java)

    private fun pick(scenario: ActivityScenario<MainActivity>, uri: android.net.Uri, name: String) {
        rule.onNodeWithText("Pick video").performClick()
        scenario.onActivity { Host.answerPicker(it, uri) }
        // The file name appears only after the picked Uri has been probed, so the test waits up to
        // 5 seconds for a node with that text.
        rule.waitUntil(5000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun hardwareHevcOnly() {
        Host.encoder("c2.vendor.hevc.encoder", "video/hevc", hardware = true)
        val s = start()
        // Only an HEVC encoder is registered, so the AV1 button must be disabled.
        rule.onNodeWithText("AV1").assertIsNotEnabled()
        rule.onNodeWithText("Encoder: c2.vendor.hevc.encoder (hardware)").assertExists()

        // 8 × 1048576 bytes, 3840×2160, 60 s at 40 Mbps, which Smallest then caps to 1080p.
        pick(s, Host.video("uhd.mp4", 8 * 1048576, 3840, 2160, 60_000_000, bitrate = 40_000_000), "uhd.mp4")
        rule.onNodeWithText("Smallest").performClick()
        rule.onNodeWithText("Output 1920×1080 (capped at 1080p)").assertExists()
        rule.onNodeWithText("Smallest file, caps at 1080p").assertExists()

        rule.onNodeWithText("Target size").performClick()
        rule.onNodeWithText("Enter a size in MB.").assertExists()
        rule.onNodeWithText("Target size (MB)").performTextInput("1")
        // The expected minimum comes from the same BitrateMath call on matching facts, so the test
        // follows that rule rather than a fixed number; "%.0f" rounds it to whole MB.
        val need = BitrateMath.minTargetMb(VideoFacts(8 * 1048576L, 60_000_000, 3840, 2160, videoBitrate = 40_000_000, hasAudio = false))
        rule.onNodeWithText("Try at least ${"%.0f".format(need)} MB", substring = true).assertExists()
    }

    @Test fun softwareEncoderAndChoicesKeptAcrossStarts() {
        Host.encoder("c2.vendor.hevc.encoder", "video/hevc", hardware = true)
        Host.encoder("c2.android.av1.encoder", "video/av01", hardware = false)
        // use closes each scenario, so the next start is a fresh launch that must restore the
        // stored choices.
        start().use {
            rule.onNodeWithText("AV1").performClick()
            rule.onNodeWithText("Encoder: c2.android.av1.encoder (software, slow)").assertExists()
            rule.onNodeWithText("Smallest").performClick()
        }
        start().use {
            rule.onNodeWithText("AV1").assertIsSelected()
            rule.onNodeWithText("Smallest").assertIsSelected()
        }
        // Clearing every codec and re-adding only HEVC makes the saved AV1 choice unavailable; the
        // screen falls back to HEVC while Smallest stays selected.
        ShadowMediaCodecList.reset()
        Host.encoder("c2.vendor.hevc.encoder", "video/hevc", hardware = true)
        start().use {
            rule.onNodeWithText("HEVC (H.265)").assertIsSelected()
            rule.onNodeWithText("Smallest").assertIsSelected()
        }
    }
}
