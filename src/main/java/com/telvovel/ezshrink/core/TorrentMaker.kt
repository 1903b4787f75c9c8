package com.telvovel.ezshrink.core

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.text.Charsets.UTF_8

object TorrentMaker {

    const val MIN_PIECE = 256 * 1024
    const val MAX_PIECE = 16 * 1024 * 1024
    const val BLOCK = 16 * 1024
    const val CREATOR = "EzShrink by Northwind Studio"

    /**
     * Builds a single-file torrent from the [length] bytes of [input]; with
     * [TorrentOptions.hybrid] set it is a hybrid v1+v2 torrent. Throws
     * [InterruptedException] as soon as [isCancelled] returns true.
     */
    fun create(
        input: InputStream,
        length: Long,
        name: String,
        opts: TorrentOptions = TorrentOptions(),
        progress: (Double) -> Unit = {},
        isCancelled: () -> Boolean = { false }
    ): TorrentResult {
        require(length > 0) { "Empty file" }
        require(name.isNotBlank() && '/' !in name) { "Bad file name" }
        val pieceSize = if (opts.pieceSize == 0) autoPieceSize(length) else opts.pieceSize
        // The x and (x - 1) test is zero only for powers of two, so this enforces both the range
        // and the power-of-two rule.
        require(pieceSize in MIN_PIECE..MAX_PIECE && pieceSize and (pieceSize - 1) == 0) {
            "Piece size must be a power of two, 256 KiB-16 MiB"
        }
        // Ceiling division, so a short last piece still counts: 600 KiB at 256 KiB pieces gives 3
        // pieces.
        val pieceCount = ((length + pieceSize - 1) / pieceSize).toInt()
        // BLOCK divides every allowed piece size exactly; 256 KiB pieces give 16 blocks.
        val blocksPerPiece = pieceSize / BLOCK
        val v1 = ByteArray(pieceCount * 20)          // back-to-back v1 piece hashes
        val layer = ArrayList<ByteArray>(pieceCount) // v2 piece-root-hash per piece
        val sha1 = MessageDigest.getInstance("SHA-1")
        val sha256 = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(pieceSize)
        var consumed = 0L
        var singleFileLeaves: List<ByteArray>? = null // block hashes of the only piece, when there is one piece
        var leafCount = 0

        var pieceIndex = 0
        while (pieceIndex < pieceCount) {
            if (isCancelled()) throw InterruptedException("cancelled")
            // Every piece is full except possibly the last, which holds only the remaining bytes.
            val chunk = minOf(pieceSize.toLong(), length - consumed).toInt()
            readFully(input, buf, chunk)

            sha1.reset(); sha1.update(buf, 0, chunk)
            sha1.digest().copyInto(v1, pieceIndex * 20)

            if (opts.hybrid) {
                val leaves = ArrayList<ByteArray>(blocksPerPiece)
                var pos = 0
                while (pos < chunk) {
                    // A short final block is hashed at its real length, not zero-filled.
                    val len = minOf(BLOCK, chunk - pos)
                    sha256.reset(); sha256.update(buf, pos, len)
                    leaves.add(sha256.digest())
                    pos += len
                }
                leafCount += leaves.size
                if (pieceCount == 1) singleFileLeaves = leaves
                // Each piece root is padded to blocksPerPiece leaves, so a short last piece still
                // gets a full-width tree.
                layer.add(merkleRoot(leaves, blocksPerPiece))
            }
            consumed += chunk
            progress(consumed.toDouble() / length)
            pieceIndex++
        }
        // The stream must end exactly at length; extra bytes would make the hashes describe a
        // different file.
        check(input.read() == -1) { "File is longer than expected" }

        // BEP 52 file tree: the file's node keeps its length and pieces root under the "" key.
        val piecesRoot: ByteArray?
        val info = linkedMapOf<String, Any>(
            "name" to name,
            "piece length" to pieceSize.toLong(),
            "pieces" to v1,
            "length" to length
        )
        // "private" sits inside info, so setting it changes both info hashes.
        if (opts.`private`) info["private"] = 1L
        if (opts.hybrid) {
            val root = if (pieceCount == 1)
                // With one piece the root spans only the real blocks, rounded up: 5 blocks give
                // width 8.
                merkleRoot(singleFileLeaves!!, nextPow2(leafCount))
            else {
                // File is larger than one piece: its piece layer pads up to a power
                // of two of pieces with the hashes of all-zero subtrees.
                val zero = zeroSubtreeHash(blocksPerPiece)
                merkleRoot(layer, nextPow2(pieceCount), zero)
            }
            piecesRoot = root
            info["meta version"] = 2L
            info["file tree"] = mapOf(name to mapOf("" to mapOf(
                "length" to length, "pieces root" to root)))
        } else {
            piecesRoot = null
        }
        // Encoded once; these exact bytes are both hashed and embedded, so the hashes always match
        // the file.
        val infoBytes = Bencode.encode(info)

        val top = linkedMapOf<String, Any>("info" to RawBencode(infoBytes))
        val trackers = opts.trackers.map { it.trim() }.filter { it.isNotEmpty() }
        if (trackers.isNotEmpty()) {
            // The first tracker doubles as "announce"; every tracker is its own tier in
            // "announce-list".
            top["announce"] = trackers.first()
            top["announce-list"] = trackers.map { listOf(it) }
        }
        // Web seeds: one URL is a plain "url-list" string, several are a list.
        val seeds = opts.webSeeds.map { it.trim() }.filter { it.isNotEmpty() }
        if (seeds.isNotEmpty()) {
            top["url-list"] = if (seeds.size == 1) seeds.first() else seeds
        }
        top["created by"] = CREATOR
        // Seconds since the Unix epoch.
        top["creation date"] = opts.creationDate ?: (System.currentTimeMillis() / 1000)
        if (opts.comment.isNotBlank()) top["comment"] = opts.comment
        // A single piece needs no piece layer; with more pieces the concatenated
        // per-piece roots are shipped keyed by the pieces root.
        if (opts.hybrid && pieceCount > 1) {
            // 32 bytes per SHA-256 piece root, in piece order.
            val lb = ByteArray(pieceCount * 32)
            layer.forEachIndexed { i, h -> h.copyInto(lb, i * 32) }
            top["piece layers"] = mapOf(piecesRoot!! to lb)
        }
        val torrentBytes = encodeWithRaw(top)

        val v1hex = hex(MessageDigest.getInstance("SHA-1").digest(infoBytes))
        val v2hex = if (opts.hybrid) hex(MessageDigest.getInstance("SHA-256").digest(infoBytes)) else ""
        val magnet = magnet(v1hex, v2hex, name, trackers)
        return TorrentResult(torrentBytes, v1hex, v2hex, magnet, pieceSize, pieceCount, name, length)
    }

    fun magnet(v1: String, v2: String, name: String, trackers: List<String> = emptyList()): String {
        val sb = StringBuilder("magnet:?xt=urn:btih:").append(v1)
        // 1220 is the multihash prefix: 0x12 marks SHA2-256 and 0x20 a 32-byte digest.
        if (v2.isNotEmpty()) sb.append("&xt=urn:btmh:1220").append(v2)
        sb.append("&dn=").append(enc(name))
        for (t in trackers) sb.append("&tr=").append(enc(t))
        return sb.toString()
    }

    /**
     * URLEncoder writes spaces as '+' and a literal '+' as %2B, so only spaces become %20.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Merkle root per BEP 52: pad the leaves up to [width] (a power of two) with [pad]
     *  and hash pairs upward; a lone node is the root. */
    fun merkleRoot(leaves: List<ByteArray>, width: Int, pad: ByteArray = ByteArray(32)): ByteArray {
        // Width must be a power of two at least the leaf count, so every level pairs up evenly.
        require(width >= leaves.size && width and (width - 1) == 0)
        var layer: List<ByteArray> = leaves + List(width - leaves.size) { pad }
        val md = MessageDigest.getInstance("SHA-256")
        var padNode = pad
        while (layer.size > 1) {
            layer = layer.chunked(2).map { p -> md.reset(); md.update(p[0]); md.update(p[1]); md.digest() }
            md.reset(); md.update(padNode); md.update(padNode)
            padNode = md.digest()   // hash of an all-padding subtree at this level
        }
        return layer[0]
    }

    /** Root of an all-empty-leaf subtree of [leaves] leaves (itself a power of two),
     *  per BEP 52's padding rule: zeros at layer 0, then pairwise SHA-256 upward. */
    fun zeroSubtreeHash(leaves: Int): ByteArray =
        merkleRoot(emptyList(), leaves) // no real leaves, so every leaf is zero padding

    private fun readFully(input: InputStream, buf: ByteArray, n: Int) {
        var p = 0
        while (p < n) {
            // read may return fewer bytes than asked; loop until n bytes are in.
            val r = input.read(buf, p, n - p)
            if (r < 0) throw IllegalStateException("File ended early")
            p += r
        }
    }

    fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    // Encodes the top-level dictionary with its keys sorted by their raw bytes; a
    // RawBencode value is written as is, so the info dictionary stays exactly as hashed.
    private fun encodeWithRaw(top: Map<String, Any>): ByteArray {
        val out = ByteArrayOutputStream()
        out.write('d'.code)
        // Bencode requires dictionary keys sorted by their raw bytes.
        top.entries.sortedWith(Comparator { a, b ->
            Bencode.compareBytes(a.key.toByteArray(UTF_8), b.key.toByteArray(UTF_8))
        }).forEach { (k, v) ->
            out.write(Bencode.encode(k.toByteArray(UTF_8)))
            out.write(if (v is RawBencode) v.bytes else Bencode.encode(v))
        }
        out.write('e'.code)
        return out.toByteArray()
    }

    /** Smallest power-of-two piece size from MIN_PIECE up to MAX_PIECE that keeps the
     *  piece count at 2000 or fewer. */
    fun autoPieceSize(totalBytes: Long): Int {
        var ps = MIN_PIECE
        // The 16 MiB cap wins on very large inputs, so the count can exceed 2000; 1 GiB gives 1
        // MiB pieces.
        while (ps < MAX_PIECE && totalBytes.toDouble() / ps > 2000) ps *= 2
        return ps
    }

    /**
     * nextPow2(0) is 1 and nextPow2(5) is 8.
     */
    fun nextPow2(n: Int): Int { var p = 1; while (p < n) p = p shl 1; return p }

    private class RawBencode(val bytes: ByteArray)
}
