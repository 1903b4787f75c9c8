package com.telvovel.ezshrink.core

import kotlin.math.roundToLong

/**
 * Pure, Android-free bitrate planning. All encode settings flow from here.
 * The encoder is VBR, so `videoBitrate` is a TARGET the rate-control chases,
 * not a hard cap, which is why the presets lean on bits-per-pixel instead of
 * an absolute Mb/s number.
 */
object BitrateMath {

    /**
     * Fraction of the file that is stream payload. Estimates divide by it and size budgets
     * multiply by it.
     */
    const val MUX_EFFICIENCY = 0.985      // container/mux overhead vs spec bitrate
    const val MIN_VIDEO_BPS = 300_000L    // quality-floor: never target an unwatchable stream
    const val TARGET_MIN_VIDEO_KBPS = 150.0
    const val LOW_QUALITY_WARN_KBPS = 800.0
    const val SMALLEST_SHORT_SIDE = 1080
    /**
     * Sizes in MB are binary: 10 MB here is 10,485,760 bytes.
     */
    const val MIB = 1048576L

    /**
     * Bits-per-pixel-per-frame-EQUIVALENT targets for each codec and preset.
     *
     * Pair with the frame-rate re-basing in [effectiveFps]: each frame-equivalent
     * here is worth 2 real frames at fps above 30.
     */
    fun bitsPerPixel(format: VideoFormat, preset: Preset): Double = when (format) {
        VideoFormat.HEVC -> when (preset) {
            Preset.MAX_QUALITY -> 0.09
            Preset.BALANCED -> 0.055
            Preset.SMALLEST -> 0.032
        }
        VideoFormat.AV1 -> when (preset) {
            Preset.MAX_QUALITY -> 0.07
            Preset.BALANCED -> 0.042
            Preset.SMALLEST -> 0.025
        }
    }

    /**
     * The preset may never target more than this fraction of the source's
     * estimated video bitrate, so the output stays a real reduction.
     */
    fun sourceCeiling(preset: Preset): Double = when (preset) {
        Preset.MAX_QUALITY -> 0.90
        Preset.BALANCED -> 0.70
        Preset.SMALLEST -> 0.50
    }

    /**
     * Codec bits are roughly proportional to pixels AND frame-rate. Diminishing
     * returns: every 2 fps above 30 is valued as 1, so the budget grows slower
     * than the frame-rate. Unknown or invalid rates count as 30.
     */
    fun effectiveFps(fps: Float): Double {
        // NaN, zero and negative rates count as 30. Other rates are clamped to 1..240 before
        // re-basing.
        val f = if (fps.isNaN() || fps <= 0f) 30.0 else fps.toDouble().coerceIn(1.0, 240.0)
        // Example: 60 fps gives 30 + 30 × 0.5 = 45.
        return if (f <= 30.0) f else 30.0 + (f - 30.0) * 0.5
    }

    /** short-side scale; identity when [shortSideCap] is null or already under it. */
    fun scaled(width: Int, height: Int, shortSideCap: Int?): Pair<Int, Int> {
        // Unreadable dimensions pass through unscaled.
        if (width <= 0 || height <= 0) return width to height
        val short = minOf(width, height)
        if (shortSideCap == null || short <= shortSideCap) return width to height
        val k = shortSideCap.toDouble() / short
        // Example: 3840×2160 with cap 1080 gives k = 0.5, so 1920×1080. Square frames take the
        // first branch.
        return if (width <= height) shortSideCap to roundEven(height * k)
        else roundEven(width * k) to shortSideCap
    }

    // Rounds to the nearest even number of pixels.
    private fun roundEven(value: Double) = (Math.round(value / 2) * 2).toInt()

    /**
     * Example: (2,000,000 + 128,000) bps × 60 s / 8 = 15,960,000 bytes, then / 0.985 ≈ 16,203,046.
     */
    fun estimateBytes(facts: VideoFacts, videoBps: Long): Long =
        (((videoBps + facts.estAudioBitrate) * facts.durationSec) / 8.0 / MUX_EFFICIENCY)
            .roundToLong()

    /**
     * Preset plan: bit-rate by bits-per-pixel (capped at a fraction of the
     * source's own bitrate), optional downscale for Smallest. Size is an ESTIMATE
     * — the real result can be corrected afterward by [correctedBitrate].
     */
    fun presetPlan(facts: VideoFacts, format: VideoFormat, preset: Preset): PlanResult {
        if (facts.durationUs <= 0) return PlanResult.Rejected("Can't read the video's length.")
        if (facts.width <= 0 || facts.height <= 0) return PlanResult.Rejected("Can't read the video's size.")

        val shortSideCap =
            if (preset == Preset.SMALLEST && facts.shortSide > SMALLEST_SHORT_SIDE) SMALLEST_SHORT_SIDE else null
        val (ow, oh) = scaled(facts.width, facts.height, shortSideCap)

        // Example: HEVC Balanced at 1920×1080, 60 fps: 0.055 × 2,073,600 × 45 = 5,132,160 bps.
        val bpf = bitsPerPixel(format, preset) * ow * oh * effectiveFps(facts.frameRate)
        val target = bpf.roundToLong()
        // Unknown source rate: skip the source-based caps instead of clamping every preset to the floor.
        val hasSrc = facts.estVideoBitrate > 0
        // Cap to the preset's fraction of the source rate.
        val efficiencyCapped = if (hasSrc) minOf(target, (facts.estVideoBitrate * sourceCeiling(preset)).roundToLong()) else target
        // Quality floor, but never above the source's own rate.
        val floorCap = minOf(MIN_VIDEO_BPS, if (hasSrc) facts.estVideoBitrate else MIN_VIDEO_BPS)
        // The floor beats the source-fraction cap, but floorCap never exceeds the source's own
        // rate.
        val bps = maxOf(efficiencyCapped, floorCap)
        val est = estimateBytes(facts, bps)
        // Already close to its own rate → little room to gain.
        val atFloor = hasSrc && bps >= (facts.estVideoBitrate * 0.85)
        val note = if (atFloor) "This video is already small. Expect little saving." else null
        return PlanResult.Ok(EncodePlan(format, bps.toIntSafe(), ow, oh, shortSideCap, est, note))
    }

    /** Target-size plan: derive video bitrate from the size budget minus audio. */
    fun targetPlan(facts: VideoFacts, format: VideoFormat, targetMb: Double): PlanResult {
        if (facts.durationUs <= 0) return PlanResult.Rejected("Can't read the video's length.")
        // Written as a negation so that NaN is rejected as well.
        if (!(targetMb > 0)) return PlanResult.Rejected("Enter a size in MB.")
        val targetBytes = targetMb * MIB
        if (facts.sizeBytes > 0 && targetBytes >= facts.sizeBytes) return PlanResult.Rejected("Target must be smaller than the original.")

        val audioKbps = facts.estAudioBitrate / 1000.0
        // Example: 10 MB over 60 s with 128 kbps audio gives 1398.1 × 0.985 − 128 ≈ 1249 kbps.
        val videoKbps = targetVideoKbps(targetMb, facts.durationSec, audioKbps)
        if (videoKbps < TARGET_MIN_VIDEO_KBPS) {
            // Inverts targetVideoKbps at the 150 kbps floor and rounds up, so the suggested size
            // passes this check.
            val needMb = minTargetMb(facts)
            return PlanResult.Rejected("Too small for this video's length. Try at least ${"%.0f".format(needMb)} MB.")
        }
        val warn = if (videoKbps < LOW_QUALITY_WARN_KBPS && facts.shortSide >= SMALLEST_SHORT_SIDE)
            "Under 0.8 Mb/s at 1080p+ will look rough." else null

        val bps = (videoKbps * 1000).roundToLong()
        // Target-size plans keep the source dimensions and never downscale.
        return PlanResult.Ok(EncodePlan(format, bps.toIntSafe(), facts.width, facts.height, null, targetBytes.roundToLong(), warn))
    }

    /** smallest whole-MB target that still fits the video-bitrate floor */
    fun minTargetMb(facts: VideoFacts): Double =
        kotlin.math.ceil(((facts.estAudioBitrate / 1000.0) + TARGET_MIN_VIDEO_KBPS) / MUX_EFFICIENCY * 1000.0 * facts.durationSec / 8.0 / MIB)

    /**
     * After an encode, compare the real output to the goal; if it overshot,
     * scale the video rate by the measured video-size ratio with a margin.
     * Returns the corrected VIDEO bitrate for the next attempt, or null if the
     * output is within tolerance (done).
     */
    fun correctedBitrate(
        previousBps: Int,
        goalTotalBytes: Long,
        actualTotalBytes: Long,
        audioBytes: Long,
        tolerance: Double = 0.02,
    ): Int? {
        // Any result at or under goal × 1.02 ends the loop. Undershoot is never corrected upward.
        if (actualTotalBytes <= goalTotalBytes * (1 + tolerance)) return null
        // Clamped to 1 so the ratio below never divides by zero or goes negative when audio
        // outweighs the goal.
        val goalVideo = (goalTotalBytes - audioBytes).coerceAtLeast(1)
        val actualVideo = (actualTotalBytes - audioBytes).coerceAtLeast(1)
        // Example: 2,000,000 bps with a 9 MB goal against 10 MB actual gives 2,000,000 × 0.9 ×
        // 0.99 = 1,782,000.
        val next = (previousBps * (goalVideo.toDouble() / actualVideo) * 0.99).roundToLong()
        return next.coerceAtLeast((TARGET_MIN_VIDEO_KBPS * 1000).roundToLong()).toIntSafe()
    }

    /** video bitrate the target size allows, in kbps */
    fun targetVideoKbps(targetMb: Double, durationSec: Double, audioKbps: Double): Double =
        (targetMb * MIB * 8 / durationSec / 1000.0) * MUX_EFFICIENCY - audioKbps

    /** a "≈ X Mbps video, ≈ size" line for the UI */
    fun hint(facts: VideoFacts, plan: EncodePlan): String {
        val mbps = plan.videoBitrate / 1_000_000.0
        val gb = plan.estimatedBytes
        // An unknown original size reports 0%.
        val pct = if (facts.sizeBytes > 0) plan.estimatedBytes * 100.0 / facts.sizeBytes else 0.0
        return "≈ ${"%.1f".format(mbps)} Mbps video, ≈ ${gb.formatBytes()} (${"%.0f".format(pct)}% of original)"
    }

    /**
     * The result always lies in 1..Int.MAX_VALUE, so an encoder never gets a zero or wrapped rate.
     */
    private fun Long.toIntSafe(): Int = this.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
}
