/*
 * Turns a picked content Uri into a Picked record in two passes: the content resolver's name and
 * size columns, then a MediaExtractor read of every track, whose first video and first audio
 * formats fill a VideoFacts. Facts that can't be read fall back to 0, an empty mime or hasAudio
 * false rather than failing. The extractor is released in finally, whether the facts are built or
 * setDataSource throws. codecLabel only turns a mime into a short display name.
 */
package com.telvovel.ezshrink

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.OpenableColumns
import com.telvovel.ezshrink.core.VideoFacts

/** Reads a picked video's name, size and track facts through the content resolver and MediaExtractor. */
object VideoProbe {

    fun probe(ctx: Context, uri: Uri): Picked {
        // Fallback when the resolver gives no name: the last path segment after its final slash,
        // so "primary:DCIM/clip.mp4" gives "clip.mp4"; "video" when the Uri has no path.
        var name = uri.lastPathSegment?.substringAfterLast('/') ?: "video"
        var size = 0L
        // The projection order fixes the indices read below: 0 is DISPLAY_NAME, 1 is SIZE. A null
        // cursor skips the block, size stays 0, and use closes the cursor.
        ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                c.getString(0)?.let { name = it }
                // Checked first so a null SIZE leaves size at 0 instead of taking whatever getLong
                // returns for null.
                if (!c.isNull(1)) size = c.getLong(1)
            }
        }
        val ex = MediaExtractor()
        try {
            ex.setDataSource(ctx, uri, null)
            // Duration below is the largest over all tracks, while the other facts come only from
            // the first video and first audio track.
            val formats = (0 until ex.trackCount).map(ex::getTrackFormat)
            // orEmpty makes a track without a mime match neither prefix instead of throwing.
            val video = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/") }
            val audio = formats.firstOrNull { it.getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
            // A video track of 60_000_000 µs and an audio track of 60_020_000 µs give durationUs
            // 60_020_000; a file with no tracks gives 0.
            val facts = VideoFacts(
                sizeBytes = size,
                durationUs = formats.maxOfOrNull { number(it, MediaFormat.KEY_DURATION)?.toLong() ?: 0L } ?: 0L,
                width = video?.let { number(it, MediaFormat.KEY_WIDTH)?.toInt() } ?: 0,
                height = video?.let { number(it, MediaFormat.KEY_HEIGHT)?.toInt() } ?: 0,
                frameRate = video?.let { number(it, MediaFormat.KEY_FRAME_RATE)?.toFloat() } ?: 0f,
                videoBitrate = video?.let { number(it, MediaFormat.KEY_BIT_RATE)?.toLong() } ?: 0L,
                audioBitrate = audio?.let { number(it, MediaFormat.KEY_BIT_RATE)?.toLong() } ?: 0L,
                hasAudio = audio != null,
                videoMime = video?.getString(MediaFormat.KEY_MIME).orEmpty(),
            )
            return Picked(uri, name, facts)
        } finally {
            ex.release()
        }
    }

    /** A key's value whether the parser stored it as an int, a long or a float; null when absent. */
    private fun number(f: MediaFormat, key: String): Number? =
        if (!f.containsKey(key)) null
        else runCatching<Number> { f.getInteger(key) }
            .recoverCatching { f.getLong(key) }
            .recoverCatching { f.getFloat(key) }
            .getOrNull()

    /** A short name for the usual video mimes, the mime itself otherwise. */
    fun codecLabel(mime: String): String = when (mime.lowercase()) {
        "video/avc" -> "H.264"
        "video/hevc" -> "HEVC"
        "video/av01" -> "AV1"
        "video/x-vnd.on2.vp9" -> "VP9"
        "video/x-vnd.on2.vp8" -> "VP8"
        "video/mp4v-es" -> "MPEG-4"
        "video/3gpp" -> "H.263"
        "video/dolby-vision" -> "Dolby Vision"
        else -> mime
    }
}
