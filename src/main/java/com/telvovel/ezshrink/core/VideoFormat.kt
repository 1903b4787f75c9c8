/*
 * Lists output video codecs, each pairing a MIME type with a display label.
 */
package com.telvovel.ezshrink.core

/**
 * Output video codec.
 */
enum class VideoFormat(val mime: String, val label: String) {
    HEVC("video/hevc", "HEVC (H.265)"),
    AV1("video/av01", "AV1"),
}
