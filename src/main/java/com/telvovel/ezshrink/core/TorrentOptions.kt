package com.telvovel.ezshrink.core

/**
 * pieceSize must be 0 or a power of two from 256 KiB to 16 MiB.
 */
data class TorrentOptions(
    val trackers: List<String> = emptyList(),
    // Web seeds; blank entries are dropped like trackers are.
    val webSeeds: List<String> = emptyList(),
    val `private`: Boolean = false,
    val pieceSize: Int = 0,         // 0 = auto
    val comment: String = "",
    val hybrid: Boolean = true,
    // Overrides the wall-clock "creation date" when set.
    val creationDate: Long? = null
)
