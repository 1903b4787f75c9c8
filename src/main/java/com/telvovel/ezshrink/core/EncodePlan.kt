package com.telvovel.ezshrink.core

/** A fully-resolved encode plan. Video bitrate is what the codec targets; the
 *  final file size can be corrected after the fact by [BitrateMath.correctedBitrate]. */
data class EncodePlan(
    val format: VideoFormat,
    val videoBitrate: Int,          // video-only bits/sec the encoder targets
    val outWidth: Int,
    val outHeight: Int,
    val shortSideCap: Int?,         // null = no downscale
    val estimatedBytes: Long,       // predicted output size (audio included)
    val warning: String? = null,    // e.g. "already small", "will look rough"
)
