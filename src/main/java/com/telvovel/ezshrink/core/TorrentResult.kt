/*
 * Bundles torrent bytes with their v1 and v2 info hashes, magnet link and piece layout.
 */
package com.telvovel.ezshrink.core

data class TorrentResult(
    val bytes: ByteArray,
    val infoHashV1: String,
    val infoHashV2: String,
    val magnet: String,
    val pieceSize: Int,
    val numPieces: Int,
    val name: String,
    val length: Long,
)
