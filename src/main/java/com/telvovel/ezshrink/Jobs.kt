/*
 * Shared hand-off between the UI and EncodeService: a pending request and torrent options sit in
 * volatile fields, job and seed state live in flows, and job state is updated atomically through
 * set.
 */
package com.telvovel.ezshrink

import com.telvovel.ezshrink.core.TorrentOptions
import kotlinx.coroutines.flow.MutableStateFlow

/** Process-wide job channel between the UI and the EncodeService. */
object Jobs {
    @Volatile var pending: EncodeRequest? = null
    val state = MutableStateFlow(JobState())
    val seed = MutableStateFlow(SeedState())
    @Volatile var pendingTorrentOptions = TorrentOptions()

    /**
     * Retries until compareAndSet succeeds, so f may run more than once.
     */
    fun set(f: (JobState) -> JobState) { while (true) { val cur = state.value; if (state.compareAndSet(cur, f(cur))) return } }
    val busy get() = state.value.phase in setOf(Phase.ENCODING, Phase.CORRECTING, Phase.HASHING)
}
