package com.telvovel.ezshrink.core

import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Facts about a source video.
 *
 * [frameRate] is 0 when the source doesn't report one. [videoBitrate] of 0 means
 * unknown, in which case [estVideoBitrate] derives the video rate from size and
 * duration instead.
 *
 * [videoMime] is the source's video track MIME type (e.g. "video/avc"
 * for H.264, "video/hevc" for HEVC). Empty when unknown.
 */
data class VideoFacts(
    val sizeBytes: Long,
    val durationUs: Long,
    val width: Int,
    val height: Int,
    val frameRate: Float = 0f,
    val videoBitrate: Long = 0,
    val audioBitrate: Long = 0,
    val hasAudio: Boolean = true,
    val videoMime: String = "",
) {
    val durationSec: Double get() = durationUs / 1_000_000.0

    /** The short side: 1080 for 1920x1080 (landscape) and 1080x1920 (portrait). */
    val shortSide: Int get() = minOf(width, height)

    /** The video bitrate: real if known, else derived from size and duration. */
    val estVideoBitrate: Long
        get() = when {
            videoBitrate > 0 -> videoBitrate
            // A positive duration is required here to avoid dividing by zero seconds. Example:
            // 10,000,000 bytes over 10 s is 8,000,000 bps, and subtracting the default 128,000
            // audio gives 7,872,000. The result is clamped at 0 when the audio estimate exceeds
            // the total.
            durationUs > 0 && sizeBytes > 0 ->
                max(0L, ((sizeBytes * 8) / durationSec).roundToLong() - estAudioBitrate)
            else -> 0L
        }

    /** The audio bitrate: 0 without audio, real if known, else the default. */
    val estAudioBitrate: Long
        get() = if (!hasAudio) 0L else if (audioBitrate > 0) audioBitrate else DEFAULT_AUDIO_BPS

    companion object {
        /**
         * Assumed audio rate when an audio track exists but reports no bitrate.
         */
        const val DEFAULT_AUDIO_BPS = 128_000L
    }
}
