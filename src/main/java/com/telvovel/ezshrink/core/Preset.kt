package com.telvovel.ezshrink.core

/** What a preset promises, stated up front. */
enum class Preset(val label: String, val blurb: String) {
    MAX_QUALITY("Max quality", "Looks like the original, still a lot smaller"),
    BALANCED("Balanced", "Good look, much smaller (recommended)"),
    /**
     * The 1080 cap is enforced via BitrateMath.SMALLEST_SHORT_SIDE in presetPlan.
     */
    SMALLEST("Smallest", "Smallest file, caps at 1080p"),
}
