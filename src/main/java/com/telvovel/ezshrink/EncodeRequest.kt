package com.telvovel.ezshrink

import android.net.Uri
import com.telvovel.ezshrink.core.EncodePlan
import com.telvovel.ezshrink.core.TorrentOptions
import com.telvovel.ezshrink.core.VideoFacts

/** Everything the engine needs to run one job. */
data class EncodeRequest(
    val input: Uri,
    val inputName: String,
    val facts: VideoFacts,
    val folderTree: Uri,
    val outName: String,
    val plan: EncodePlan,
    val goalBytes: Long?,      // size target, if any
    val makeTorrent: Boolean,
    val torrentOptions: TorrentOptions,
)
