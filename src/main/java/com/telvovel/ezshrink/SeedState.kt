package com.telvovel.ezshrink

/** What the seeding service shows: its port, peers, upload rate (bytes/s), bytes sent and network. */
data class SeedState(
    val running: Boolean = false,
    val port: Int = 0,
    val peers: Int = 0,
    val uploadRate: Long = 0,
    val uploaded: Long = 0,
    val scope: String = "",
    val error: String? = null,
)
