/*
 * Each result is checked against a value computed independently. Bencode bytes are read as
 * ISO-8859-1 text so every byte is one char. Torrent piece hashes are recomputed with
 * MessageDigest over the same byte slices. Bitrate plans are compared with fixed numbers whose
 * arithmetic can be followed by hand.
 */
package com.telvovel.ezshrink

import com.telvovel.ezshrink.core.Bencode
import com.telvovel.ezshrink.core.BitrateMath
import com.telvovel.ezshrink.core.PlanResult
import com.telvovel.ezshrink.core.Preset
import com.telvovel.ezshrink.core.TorrentMaker
import com.telvovel.ezshrink.core.TorrentOptions
import com.telvovel.ezshrink.core.VideoFacts
import com.telvovel.ezshrink.core.VideoFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.security.MessageDigest

/** The plain-Kotlin rules under the jobs: bencode, torrent hashing and bitrate planning. */
class RulesTest {
    /**
     * SHA digest of b's bytes from from up to, but not including, to: the reference for
     * TorrentMaker's piece hashes.
     */
    private fun digest(alg: String, b: ByteArray, from: Int = 0, to: Int = b.size) =
        MessageDigest.getInstance(alg).digest(b.copyOfRange(from, to))

    @Test fun bencode() {
        // Keys are out of order and one is non-ASCII: "é" is the two UTF-8 bytes 0xC3 0xA9, which
        // sort after every ASCII key, so the encoded order must be alpha, b, zeta, é.
        val nested = mapOf("zeta" to listOf(1, "a"), "alpha" to mapOf("k" to ByteArray(2) { 0x41 }), "é" to 0L, "b" to -3L)
        // In ISO-8859-1 each raw byte is one char, so "é" appears as its two bytes and its length
        // prefix is 2, a byte count rather than a char count.
        assertEquals("d5:alphad1:k2:AAe1:bi-3e4:zetali1e1:ae2:\u00c3\u00a9i0ee", String(Bencode.encode(nested), Charsets.ISO_8859_1))
        // As signed bytes 0x80 would be -128 and sort first; unsigned comparison puts 0x7f before
        // it.
        assertTrue(Bencode.compareBytes(byteArrayOf(0x7f), byteArrayOf(0x80.toByte())) < 0)
        assertTrue(Bencode.compareBytes(byteArrayOf(1), byteArrayOf(1, 0)) < 0)
        val back = Bencode.decode(Bencode.encode(nested)) as Map<*, *>
        // Decoded strings come back as ByteArray and integers as Long, so the list is mapped back
        // to text, and the Int 1 returns as 1L.
        assertEquals(listOf(1L, "a"), (back["zeta"] as List<*>).map { if (it is ByteArray) String(it) else it })
        // A Double has no bencode form and reaches the else branch.
        assertThrows(IllegalArgumentException::class.java) { Bencode.encode(1.5) }
    }

    @Test fun torrentHashes() {
        val small = ByteArray(100) { it.toByte() }
        // 100 bytes fit in one piece, so "pieces" is a single SHA-1 of all of them, and the file's
        // "pieces root" is expected to equal their plain SHA-256.
        val one = TorrentMaker.create(small.inputStream(), 100, "a.bin", TorrentOptions(creationDate = 0))
        val info = (Bencode.decode(one.bytes) as Map<*, *>)["info"] as Map<*, *>
        assertArrayEquals(digest("SHA-1", small), info["pieces"] as ByteArray)
        // The path to a file's entry in the file tree is its name, then the empty-string key.
        val file = ((info["file tree"] as Map<*, *>)["a.bin"] as Map<*, *>)[""] as Map<*, *>
        assertArrayEquals(digest("SHA-256", small), file["pieces root"] as ByteArray)

        // 600 × 1024 = 614400 bytes at 262144 per piece is two full pieces and a last one of 90112
        // bytes.
        val big = ByteArray(600 * 1024) { (it * 13).toByte() }
        val three = TorrentMaker.create(big.inputStream(), big.size.toLong(), "b.bin")
        val pieces = ((Bencode.decode(three.bytes) as Map<*, *>)["info"] as Map<*, *>)["pieces"] as ByteArray
        assertEquals(3, three.numPieces)
        for (i in 0 until 3) {
            val to = minOf((i + 1) * 262144, big.size)
            // Each SHA-1 is 20 bytes, so piece i's hash sits at bytes i × 20 up to i × 20 + 20.
            assertArrayEquals(digest("SHA-1", big, i * 262144, to), pieces.copyOfRange(i * 20, i * 20 + 20))
        }

        // A stream shorter than the declared length (100 bytes for 200) and longer than it (100
        // for 50) are both state errors.
        assertThrows(IllegalStateException::class.java) { TorrentMaker.create(small.inputStream(), 200, "c") }
        assertThrows(IllegalStateException::class.java) { TorrentMaker.create(small.inputStream(), 50, "c") }
        // A refused piece size is an argument error, unlike the length mismatches above.
        assertThrows(IllegalArgumentException::class.java) { TorrentMaker.create(small.inputStream(), 100, "c", TorrentOptions(pieceSize = 300_000)) }
        // A cancel check that is always true stops hashing with InterruptedException.
        assertThrows(InterruptedException::class.java) { TorrentMaker.create(big.inputStream(), big.size.toLong(), "c", isCancelled = { true }) }
    }

    @Test fun bitratePlans() {
        // within 2 % of the goal: done; over it: scaled by the video-size ratio with a margin, never under 150 kbps
        assertNull(BitrateMath.correctedBitrate(2_000_000, 10_000_000, 10_200_000, 0))
        // 2_000_000 × 9_000_000 / 10_000_000 = 1_800_000, and the expected 1_782_000 is a further
        // 0.99 of that.
        assertEquals(1_782_000, BitrateMath.correctedBitrate(2_000_000, 9_000_000, 10_000_000, 0))
        // 200_000 scaled by 1/10 and 0.99 is 19_800, below the floor, so 150_000 is expected.
        assertEquals(150_000, BitrateMath.correctedBitrate(200_000, 1_000_000, 10_000_000, 0))

        // 50_000_000 bytes, 60 s, 1920×1080 at 60 fps.
        val hd = VideoFacts(50_000_000, 60_000_000, 1920, 1080, 60f)
        val unknownRate = BitrateMath.presetPlan(hd.copy(sizeBytes = 0), VideoFormat.HEVC, Preset.BALANCED) as PlanResult.Ok
        assertEquals(5_132_160, unknownRate.plan.videoBitrate)
        val small = BitrateMath.presetPlan(hd.copy(videoBitrate = 1_000_000), VideoFormat.HEVC, Preset.MAX_QUALITY) as PlanResult.Ok
        // A 1_000_000 bps source at MAX_QUALITY plans 900_000, 0.9 of the source, and carries the
        // small-video warning.
        assertEquals(900_000, small.plan.videoBitrate)
        assertEquals("This video is already small. Expect little saving.", small.plan.warning)
        assertEquals(PlanResult.Rejected("Can't read the video's size."), BitrateMath.presetPlan(hd.copy(width = 0), VideoFormat.AV1, Preset.SMALLEST))
        // 100 MB is more than the 50_000_000-byte original (about 47.7 MB of 1048576 bytes), so
        // the target is rejected.
        assertEquals(PlanResult.Rejected("Target must be smaller than the original."), BitrateMath.targetPlan(hd, VideoFormat.HEVC, 100.0))
    }
}
