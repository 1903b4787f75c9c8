package com.telvovel.ezshrink

import android.net.Uri

/** A finished shrink: the output document and what it took. */
data class ShrinkResult(
    val outUri: Uri,
    val outName: String,
    val inBytes: Long,
    val outBytes: Long,
    val videoMime: String,
    val encoder: String,
    val elapsedSec: Long,
    val passes: Int,
    val note: String? = null,
)
