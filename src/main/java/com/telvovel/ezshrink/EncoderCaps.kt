/*
 * Turns the device's regular codec list into EncoderInfo records for HEVC and AV1 encoders only,
 * then picks one per format. best works on what list returns. It matches on the lowercased mime
 * that list stores and keeps the list's own order among encoders that are equally hardware.
 */
package com.telvovel.ezshrink

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import com.telvovel.ezshrink.core.VideoFormat

/** Reads the device's codec list into the pure [EncoderInfo] model. */
object EncoderCaps {

    /**
     * A codec that supports both types gives one record per type. If its capabilities fail to
     * load, maxW and maxH fall to 0.
     */
    fun list(): List<EncoderInfo> {
        val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)
        return codecList.codecInfos.asSequence()
            .filter { it.isEncoder }
            .flatMap { ci ->
                ci.supportedTypes.asSequence()
                    .filter { it.equals(VideoFormat.HEVC.mime, true) || it.equals(VideoFormat.AV1.mime, true) }
                    .map { type ->
                        val vc = runCatching { ci.getCapabilitiesForType(type).videoCapabilities }.getOrNull()
                        EncoderInfo(
                            name = ci.name,
                            mime = type.lowercase(),
                            hardware = isHardware(ci),
                            maxW = vc?.supportedWidths?.upper ?: 0,
                            maxH = vc?.supportedHeights?.upper ?: 0,
                        )
                    }
            }
            .toList()
    }

    /**
     * From Q on, the platform flag decides. Older releases guess from name prefixes and any "sw"
     * in the name, ignoring case.
     */
    private fun isHardware(ci: MediaCodecInfo): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ci.isHardwareAccelerated
        else !ci.name.startsWith("OMX.google.") && !ci.name.startsWith("c2.android.") && !ci.name.contains("sw", true)

    /** First encoder for the format, hardware ones preferred. */
    fun best(all: List<EncoderInfo>, format: VideoFormat): EncoderInfo? =
        all.filter { it.mime == format.mime }.sortedByDescending { it.hardware }.firstOrNull()
}
