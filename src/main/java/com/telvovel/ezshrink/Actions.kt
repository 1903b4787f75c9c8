package com.telvovel.ezshrink

import com.telvovel.ezshrink.core.PlanResult
import com.telvovel.ezshrink.core.VideoFormat

/**
 * Captures every user interaction as a plain lambda; each one defaults to a no-op.
 */
class Actions(
    val pickVideo: () -> Unit = {},
    val pickFolder: () -> Unit = {},
    val setFormat: (VideoFormat) -> Unit = {},
    val setMode: (Mode) -> Unit = {},
    val setTarget: (String) -> Unit = {},
    val setOutName: (String) -> Unit = {},
    val setMakeTorrent: (Boolean) -> Unit = {},
    val shrink: () -> Unit = {},
    val cancel: () -> Unit = {},
    val setTrackers: (String) -> Unit = {},
    val setWebSeed: (String) -> Unit = {},
    val setPrivate: (Boolean) -> Unit = {},
    val makeTorrent: () -> Unit = {},
    val copyMagnet: (String) -> Unit = {},
    val setSeeding: (Boolean, Boolean) -> Unit = { _, _ -> },
    val hasEncoder: (VideoFormat) -> Boolean = { true },
    val plan: (UiState) -> PlanResult? = { null },
)
