package com.telvovel.ezshrink

import android.net.Uri
import com.telvovel.ezshrink.core.VideoFormat

/** Everything the UI renders. */
data class UiState(
    val picked: Picked? = null,
    val probing: Boolean = false,
    val probeError: String? = null,
    val format: VideoFormat = VideoFormat.HEVC,
    val mode: Mode = Mode.BALANCED,
    val targetMb: String = "",
    val folder: Uri? = null,
    val folderLabel: String = "",
    val outName: String = "",
    val makeTorrent: Boolean = false,
    val trackers: String = "",
    val webSeed: String = "",
    val `private`: Boolean = false,
    /** Encoders available on this device, for the video-format picker; empty until known. */
    val encoders: List<EncoderInfo> = emptyList(),
)
