/*
 * Turns byte counts and second counts into short display text: sizes divide by 1024 into the
 * largest fitting unit up to TB, and durations print as m:ss, or h:mm:ss from one hour.
 */
package com.telvovel.ezshrink.core

import kotlin.math.roundToLong

/** "4.3 GB" / "510 KB" — approximate, human. */
fun Long.formatBytes(): String {
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var v = toDouble(); var i = 0
    // For example, 1536 divides once, leaving 1.5 with unit index 1, so it shows as KB.
    while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
    if (i == 0) return "$this B"
    val dec = if (v >= 100) 0 else 1
    return "%.${dec}f %s".format(v, u[i])
}

fun Int.formatBytes(): String = toLong().formatBytes()

fun Long.formatDuration(): String = toDouble().formatDuration()

fun Double.formatDuration(): String {
    val s = roundToLong().coerceAtLeast(0)
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s / 60) % 60, s % 60)
    else "%d:%02d".format(s / 60, s % 60)
}
