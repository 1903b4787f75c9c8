/*
 * Seeds a finished shrink on disk and in Jobs.state, sets the torrent options through the UI, then
 * runs the recorded EncodeService start by hand. It then decodes the written .torrent to check the
 * trackers, the web seed, the private flag and that the magnet's info hash matches the info
 * dictionary. Last, it copies the magnet and reads it back from the clipboard.
 */
package com.telvovel.ezshrink

import android.content.ClipboardManager
import android.provider.DocumentsContract
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.telvovel.ezshrink.core.Bencode
import com.telvovel.ezshrink.core.TorrentMaker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class TorrentTest {
    /**
     * "primary/Movies" is the on-disk form of the "primary:Movies" document id built below.
     */
    private val movies = File(Host.boot(), "primary/Movies").apply { mkdirs() }

    init {
        // 600 KB of data at 256 KB per piece gives 3 pieces (2.34 rounded up), which the piece
        // summary asserts.
        File(movies, "clip-ezshrink.mp4").writeBytes(ByteArray(600 * 1024) { (it % 251).toByte() })
        val uri = DocumentsContract.buildDocumentUriUsingTree(Host.folder, "primary:Movies/clip-ezshrink.mp4")
        val done = ShrinkResult(uri, "clip-ezshrink.mp4", 2_000_000, 600 * 1024, "video/hevc", "c2.vendor.hevc.encoder", 12, 1)
        // A DONE state with a result makes the screen open on a finished job, so no encode has to
        // run.
        Jobs.state.value = JobState(Phase.DONE, 1f, message = "Done", result = done)
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun makesTheTorrentWithItsOptionsAndCopiesTheMagnet() {
        rule.onNodeWithText("Torrent options").performClick()
        rule.onNodeWithText("Trackers (one per line)").performTextInput("http://t1.example/announce\nudp://t2.example:6969")
        rule.onNodeWithText("Web seed URL").performTextInput("https://cdn.example/clip.mp4")
        // The switch carries no text of its own, so it is found through its labelled sibling.
        rule.onNode(isToggleable() and hasAnySibling(hasText("Private (no DHT / peer exchange)"))).performClick()
        rule.onNodeWithText("Make .torrent").performClick()
        rule.waitUntil(5000) { shadowOf(Host.app).peekNextStartedService() != null }
        val started = shadowOf(Host.app).nextStartedService
        assertEquals("torrent", started.action)
        // Robolectric only records startService, so the service is created and given the intent
        // here.
        Robolectric.buildService(EncodeService::class.java, started).create().startCommand(0, 1)
        rule.waitUntil(10_000) { Jobs.state.value.phase == Phase.DONE && Jobs.state.value.torrent != null }

        val top = Bencode.decode(File(movies, "clip-ezshrink.mp4.torrent").readBytes()) as Map<*, *>
        assertEquals("http://t1.example/announce", String(top["announce"] as ByteArray))
        assertEquals(listOf(listOf("http://t1.example/announce"), listOf("udp://t2.example:6969")),
            (top["announce-list"] as List<*>).map { tier -> (tier as List<*>).map { String(it as ByteArray) } })
        assertEquals("https://cdn.example/clip.mp4", String(top["url-list"] as ByteArray))
        val info = top["info"] as Map<*, *>
        assertEquals(1L, info["private"])
        // The expected info hash is the SHA-1 of the re-encoded info dictionary, in hex. It is
        // compared with the text between "urn:btih:" and the next '&'.
        val btih = TorrentMaker.hex(MessageDigest.getInstance("SHA-1").digest(Bencode.encode(info)))
        val magnet = Jobs.state.value.torrent!!.magnet
        assertEquals(btih, magnet.substringAfter("urn:btih:").substringBefore('&'))

        rule.onNodeWithText("Torrent ready", substring = true).assertExists()
        rule.onNodeWithText("3 pieces × 256 KB · v1+v2 · saved next to the video", substring = true).assertExists()
        rule.onNodeWithText(magnet).assertExists()
        rule.onNodeWithText("Copy magnet link").performClick()
        val clip = Host.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(magnet, clip.getItemAt(0).text.toString())
    }
}
