/*
 * Robolectric test of seeding a finished torrent. A local HTTP tracker on a free port records each
 * announce query, and a 600 KiB video is hashed into a torrent that announces there. The job state
 * is then set to DONE as if a shrink had just produced that file. The test flips the Seeding
 * switch and runs the started SeedService by hand. It then downloads every piece and the info
 * dictionary over raw peer sockets and checks that the announces and a wrong info hash are
 * handled. A second test expects the service to stop itself on mobile data.
 */
package com.telvovel.ezshrink

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sun.net.httpserver.HttpServer
import com.telvovel.ezshrink.core.Bencode
import com.telvovel.ezshrink.core.TorrentMaker
import com.telvovel.ezshrink.core.TorrentOptions
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SeedTest {
    private val video = ByteArray(600 * 1024) { (it * 7 % 256).toByte() }
    /**
     * The server records queries on its own thread; the queue lets the test block until an
     * announce arrives.
     */
    private val announces = LinkedBlockingQueue<String>()
    /**
     * Port 0 lets the system choose a free port, which the torrent's announce URL then reads from
     * address.
     */
    private val tracker = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/announce") { ex ->
            announces.add(ex.requestURI.rawQuery)
            // Every announce gets an empty compact peer list and an 1800-second interval.
            val body = Bencode.encode(mapOf("interval" to 1800, "peers" to ByteArray(0)))
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Declared after tracker, which must already be started for its port to go into the announce
     * URL.
     */
    private val made = TorrentMaker.create(video.inputStream(), video.size.toLong(), "clip.mp4",
        TorrentOptions(listOf("http://127.0.0.1:${tracker.address.port}/announce")))

    init {
        // The video bytes are written under the storage folder at the path of the document Uri
        // built below, so the seeder has a file to serve pieces from.
        File(Host.boot(), "primary/Movies/clip.mp4").apply { parentFile!!.mkdirs() }.writeBytes(video)
        val uri = DocumentsContract.buildDocumentUriUsingTree(Host.folder, "primary:Movies/clip.mp4")
        // Puts the app straight into the finished state with this torrent, so the screen offers
        // the Seeding switch without an encode.
        Jobs.state.value = JobState(Phase.DONE, torrent = TorrentUi(null, "clip.mp4.torrent", made.magnet, made.infoHashV1,
            made.infoHashV2, made.pieceSize, made.numPieces, false, made.bytes, uri, "clip.mp4"))
        // Wi-Fi by default; refusesMobileDataUnlessAllowed switches to cellular.
        network(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * The rule launches the activity only after construction, so the job state set in init is
     * already in place.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun stopTracker() = tracker.stop(0)

    private fun network(transport: Int) {
        val cm = Host.app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(transport) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Flips the Seeding switch and runs the service that it started. */
    private fun switchOn(): ServiceController<SeedService> {
        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        rule.waitUntil(5000) { shadowOf(Host.app).peekNextStartedService() != null }
        // Robolectric only records started services, so the service is built from the recorded
        // intent, then created and started with startId 1.
        return Robolectric.buildService(SeedService::class.java, shadowOf(Host.app).nextStartedService).create().startCommand(0, 1)
    }

    private class Peer(port: Int, hash: ByteArray) : AutoCloseable {
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
        val input = DataInputStream(socket.getInputStream())
        private val out = DataOutputStream(socket.getOutputStream())

        /**
         * A 68-byte handshake: length 19, the protocol name, 8 reserved bytes with 0x10 in byte 5
         * (the extension protocol bit), the 20-byte info hash and a peer id of twenty 7s.
         */
        init { out.write(byteArrayOf(19) + "BitTorrent protocol".toByteArray() + byteArrayOf(0, 0, 0, 0, 0, 0x10, 0, 0) + hash + ByteArray(20) { 7 }) }

        fun send(id: Int, payload: ByteArray) {
            // The length prefix counts the id byte as well as the payload.
            out.writeInt(payload.size + 1)
            out.write(id)
            out.write(payload)
        }

        /** The payload of the next message with [id], skipping others. */
        fun next(id: Int): ByteArray {
            while (true) {
                // readFully blocks until the whole message has arrived; soTimeout ends the read
                // after 10 s of silence. Zero-length keep-alives are skipped by the isNotEmpty
                // check.
                val m = ByteArray(input.readInt()).also(input::readFully)
                if (m.isNotEmpty() && m[0].toInt() == id) return m.copyOfRange(1, m.size)
            }
        }

        override fun close() = socket.close()
    }

    @Test fun seedsPiecesAndMetadataToPeersAndAnnounces() {
        val service = switchOn()
        rule.waitUntil(5000) { Jobs.seed.value.running }
        val port = Jobs.seed.value.port
        rule.onNodeWithText("Seeding: ON").assertExists()
        rule.onNodeWithText("Port $port · ", substring = true).assertExists()
        // poll returns null after 10 s, and the !! then fails the test.
        val started = announces.poll(10, TimeUnit.SECONDS)!!
        assertTrue(started, "port=$port" in started && "event=started" in started)

        // The hex info hash is turned back into its 20 raw bytes.
        val hash = made.infoHashV1.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val pieces = (Bencode.decode(made.bytes) as Map<*, *>).let { (it["info"] as Map<*, *>)["pieces"] as ByteArray }
        Peer(port, hash).use { p ->
            assertArrayEquals(hash, ByteArray(68).also(p.input::readFully).copyOfRange(28, 48))
            assertEquals(1, p.next(5).size) // 3 pieces in one bitfield byte
            // Sends interested (id 2) and waits for unchoke (id 1) before requesting.
            p.send(2, ByteArray(0))
            p.next(1)
            for (i in 0 until made.numPieces) {
                // Every piece but the last is pieceSize long; the last is whatever remains of the
                // video.
                val size = minOf(made.pieceSize, video.size - i * made.pieceSize)
                val piece = ByteArray(size)
                for (begin in 0 until size step 16384) {
                    // A request (id 6) carries piece index, offset and length, asking in blocks of
                    // at most 16384 bytes.
                    p.send(6, ByteBuffer.allocate(12).putInt(i).putInt(begin).putInt(minOf(16384, size - begin)).array())
                    // A piece message (id 7) starts with 4 bytes of index and 4 of offset, so the
                    // data begins at byte 8.
                    p.next(7).copyInto(piece, begin, 8)
                }
                assertArrayEquals(pieces.copyOfRange(i * 20, i * 20 + 20), MessageDigest.getInstance("SHA-1").digest(piece))
            }
        }
        Peer(port, hash).use { p ->
            ByteArray(68).also(p.input::readFully)
            // Extended messages use id 20; payload byte 0 is 0 for the extension handshake, so the
            // dictionary is decoded from offset 1.
            val theirs = Bencode.decode(p.next(20), 1) as Map<*, *>
            // The seeder's own ut_metadata id, which requests sent to it must use.
            val id = ((theirs["m"] as Map<*, *>)["ut_metadata"] as Long).toByte()
            // Our extension handshake maps ut_metadata to 3, so the seeder's metadata replies
            // arrive with first byte 3.
            p.send(20, byteArrayOf(0) + Bencode.encode(mapOf("m" to mapOf("ut_metadata" to 3))))
            p.send(20, byteArrayOf(id) + Bencode.encode(mapOf("msg_type" to 0, "piece" to 0)))
            var reply = p.next(20)
            // Other extended messages may come first; they are skipped until one with id 3.
            while (reply[0].toInt() != 3) reply = p.next(20)
            // end receives the index just after the reply's dictionary; the bytes from there on
            // are the raw info dictionary.
            val end = IntArray(1)
            assertEquals(1L, (Bencode.decode(reply, 1, end) as Map<*, *>)["msg_type"])
            val info = reply.copyOfRange(end[0], reply.size)
            // The SHA-1 of those bytes must equal the torrent's v1 info hash.
            assertEquals(made.infoHashV1, TorrentMaker.hex(MessageDigest.getInstance("SHA-1").digest(info)))
        }
        // A read of -1 is end of stream: the seeder closed a connection whose handshake named an
        // unknown info hash.
        Peer(port, ByteArray(20)).use { assertEquals(-1, it.input.read()) } // a wrong info hash is dropped

        rule.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)).performClick()
        rule.waitForIdle()
        // Turning the switch off must stop SeedService; destroy then runs its shutdown, which is
        // when the stopped announce is expected.
        assertEquals(SeedService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        service.destroy()
        rule.onNodeWithText("Seeding: OFF").assertExists()
        // Skips earlier announces until one carries event=stopped; a 10-second poll with nothing
        // returns null and fails the test.
        while (true) if ("event=stopped" in announces.poll(10, TimeUnit.SECONDS)!!) break
    }

    @Test fun refusesMobileDataUnlessAllowed() {
        // Overrides the Wi-Fi set in init before the switch is flipped.
        network(NetworkCapabilities.TRANSPORT_CELLULAR)
        val service = switchOn()
        rule.onNodeWithText("Not on Wi-Fi", substring = true).assertExists()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
