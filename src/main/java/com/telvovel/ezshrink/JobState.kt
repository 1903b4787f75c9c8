package com.telvovel.ezshrink

/** Single source of truth for the job, shared between the Service and the UI. */
data class JobState(
    val phase: Phase = Phase.IDLE,
    val progress: Float = 0f,
    val etaSec: Long? = null,
    val message: String = "",
    val result: ShrinkResult? = null,
    val torrent: TorrentUi? = null,
)
