package com.telvovel.ezshrink

import android.net.Uri

/** A created torrent and the video it was made for. */
data class TorrentUi(
    val torrentUri: Uri?,
    val torrentName: String,
    val magnet: String,
    val infoHashV1: String, val infoHashV2: String,
    val pieceSize: Int, val numPieces: Int,
    val `private`: Boolean,
    val bytes: ByteArray,
    val videoUri: Uri,
    val videoName: String,
)
