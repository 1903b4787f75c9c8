package com.telvovel.ezshrink

import android.os.ParcelFileDescriptor
import androidx.media3.common.C
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.muxer.Muxer
import com.google.common.collect.ImmutableList

/** Writes the encoded MP4 through SAF: dup the PFD so the engine's closing its stream can't close ours. */
class SafMuxerFactory(private val pfd: ParcelFileDescriptor) : Muxer.Factory {
    override fun create(path: String): Muxer {
        // Closing this copy when the muxer finishes leaves the caller's pfd open and owned by the
        // caller.
        val out = ParcelFileDescriptor.AutoCloseOutputStream(pfd.dup())
        out.channel.truncate(0)   // drop any stale tail from earlier content
        out.channel.position(0)
        // Asks the muxer to write the MP4 so playback can start before the whole file is read.
        return Mp4Muxer.Builder(out).setAttemptStreamableOutputEnabled(true).build()
    }

    /** Advertise the MP4 muxer's supported sample mime types for audio and video tracks. */
    override fun getSupportedSampleMimeTypes(trackType: @C.TrackType Int): ImmutableList<String> =
        when (trackType) {
            C.TRACK_TYPE_VIDEO -> Mp4Muxer.SUPPORTED_VIDEO_SAMPLE_MIME_TYPES
            C.TRACK_TYPE_AUDIO -> Mp4Muxer.SUPPORTED_AUDIO_SAMPLE_MIME_TYPES
            else -> ImmutableList.of()
        }
}
