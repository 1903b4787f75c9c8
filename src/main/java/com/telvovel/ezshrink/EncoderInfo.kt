package com.telvovel.ezshrink

/** An encoder's name and mime type, whether it is hardware-backed, and its max width/height. */
data class EncoderInfo(val name: String, val mime: String, val hardware: Boolean, val maxW: Int, val maxH: Int)
