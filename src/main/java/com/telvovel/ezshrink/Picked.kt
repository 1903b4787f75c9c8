package com.telvovel.ezshrink

import android.net.Uri
import com.telvovel.ezshrink.core.VideoFacts

/** What the user picked: its URI, a display name, and probed facts. */
data class Picked(val uri: Uri, val name: String, val facts: VideoFacts)
