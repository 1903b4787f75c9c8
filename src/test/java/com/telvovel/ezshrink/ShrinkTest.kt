/*
 * Robolectric tests of starting a shrink. The view model's shrink() returns screen-side
 * precondition messages without starting a service. When they pass, the test builds EncodeService
 * from the started intent and checks that it goes foreground with a notification and creates the
 * output file. The run on the fake video must end FAILED with the Movies folder left empty.
 * Cancelling must work both from the screen and from the notification's action, each ending
 * CANCELLED with nothing left behind.
 */
package com.telvovel.ezshrink

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.telvovel.ezshrink.core.VideoFormat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ShrinkTest {
    /**
     * Host.boot returns the empty storage folder; the picked Movies folder's files land in
     * primary/Movies under it.
     */
    private val storage = Host.boot()
    private val movies = File(storage, "primary/Movies")

    /**
     * Only a hardware HEVC encoder exists, so choosing AV1 must produce the missing-encoder
     * message.
     */
    init { Host.encoder("c2.vendor.hevc.encoder", "video/hevc", hardware = true) }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the view model of whichever activity the rule holds at that
     * moment.
     */
    private val vm get() = ViewModelProvider(rule.activity)[ShrinkViewModel::class.java]

    private fun pickVideo() {
        rule.onNodeWithText("Pick video").performClick()
        // 4 × 1048576 bytes, 1280×720, 10 s at 3 Mbps.
        Host.answerPicker(rule.activity, Host.video("clip.mp4", 4 * 1048576, 1280, 720, 10_000_000, bitrate = 3_000_000))
        rule.waitUntil(5000) { vm.ui.value.picked != null }
    }

    private fun pickVideoAndFolder() {
        pickVideo()
        pickFolder()
    }

    private fun pickFolder() {
        // onNodeWithText matches the whole text by default, so "Pick" finds the folder button and
        // not "Pick video".
        rule.onNodeWithText("Pick").performClick()
        Host.answerPicker(rule.activity, Host.folder)
        rule.onNodeWithText("Movies").assertExists()
    }

    /** Taps Shrink and runs the service that it started, as the system would. */
    private fun shrink(): ServiceController<EncodeService> {
        rule.onNodeWithText("Shrink").performClick()
        rule.waitUntil(5000) { shadowOf(Host.app).peekNextStartedService() != null }
        val started = shadowOf(Host.app).nextStartedService
        assertEquals(EncodeService::class.java.name, started.component!!.className)
        // As with seeding, the recorded intent is turned into a created service started with
        // startId 1.
        return Robolectric.buildService(EncodeService::class.java, started).create().startCommand(0, 1)
    }

    /**
     * Shared end check: the phase, the message on screen, and an empty Movies folder, so no
     * partial output survives.
     */
    private fun assertEnded(phase: Phase, message: String) {
        rule.waitForIdle()
        assertEquals(phase, Jobs.state.value.phase)
        rule.onNodeWithText(message, substring = true).assertExists()
        assertEquals(emptyList<String>(), movies.list()!!.toList())
    }

    @Test fun preconditionsComeBackToTheScreen() {
        rule.onNodeWithText("Shrink").assertIsNotEnabled()
        // A failed precondition comes back as the message string and starts nothing.
        assertEquals("Pick a video first.", vm.shrink())
        pickVideo()
        assertEquals("Pick a folder to save into.", vm.shrink())
        pickFolder()
        vm.setFormat(VideoFormat.AV1)
        rule.onNodeWithText("Shrink").performClick()
        // The missing AV1 encoder is checked by tapping Shrink and finding the message on screen.
        rule.onNodeWithText("This phone has no AV1 encoder.").assertExists()
        vm.setFormat(VideoFormat.HEVC)
        vm.setMode(Mode.TARGET)
        assertEquals("Enter a size in MB.", vm.shrink())
        // HASHING counts as working, so a new shrink is refused.
        Jobs.set { it.copy(phase = Phase.HASHING) }
        assertEquals("Already working.", vm.shrink())
        // None of the attempts above may have started a service.
        assertEquals(null, shadowOf(Host.app).nextStartedService)
    }

    @Test fun theEncodeRunsInTheForegroundAndItsFailureLeavesNothing() {
        pickVideoAndFolder()
        vm.setOutName("small")
        val service = shrink()
        // The job handed to the service carries the same video bitrate as the plan the view model
        // shows.
        assertEquals(Jobs.pending!!.plan.videoBitrate, vm.plan()!!.let { (it as com.telvovel.ezshrink.core.PlanResult.Ok).plan.videoBitrate })
        // The output file already exists at start, under the chosen name with .mp4 added.
        assertTrue(File(movies, "small.mp4").exists())
        assertEquals(Notify.ID_ENCODE, shadowOf(service.get()).lastForegroundNotificationId)
        val nm = Host.app.getSystemService(NotificationManager::class.java)!!
        assertEquals("Shrinking…", shadowOf(nm).getNotification(Notify.ID_ENCODE).extras.getString("android.title"))
        rule.onAllNodesWithText("Shrinking… · 0 %", substring = true).assertCountEquals(2) // the top strip and the card

        val t0 = System.currentTimeMillis()
        // Advances the main looper in 10 ms steps while the encode runs, for at most 30 seconds,
        // so state updates posted to it are delivered.
        while (Jobs.state.value.phase == Phase.ENCODING && System.currentTimeMillis() - t0 < 30_000) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
            Thread.sleep(2)
        }
        assertEnded(Phase.FAILED, "Shrink failed")
        assertEquals("Shrink failed", shadowOf(nm).getNotification(Notify.ID_DONE).extras.getString("android.title"))
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun cancelFromTheScreenAndFromTheNotification() {
        pickVideoAndFolder()
        var service = shrink()
        // [1] taps the second of the nodes with the text Cancel.
        rule.onAllNodesWithText("Cancel")[1].performClick()
        // The screen's Cancel starts the service again with action "cancel"; that intent is
        // delivered as a second start command.
        service.withIntent(shadowOf(Host.app).nextStartedService.also { assertEquals("cancel", it.action) }).startCommand(0, 2)
        assertEnded(Phase.CANCELLED, "Cancelled.")

        service = shrink()
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Cancel" }
        // The notification's Cancel action wraps an intent, which is delivered to the service the
        // same way.
        service.withIntent(shadowOf(action.actionIntent).savedIntent).startCommand(0, 2)
        assertEnded(Phase.CANCELLED, "Cancelled.")
    }
}
