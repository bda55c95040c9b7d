/*
 * Holds decoded print settings and derives color, size and quality flags from raw strings.
 */
package com.veldavio.agent.core

/**
 * Decoded print settings of a ticket. Immutable.
 */
data class TicketSettings(
    val colorMode: String,
    val duplex: Boolean,
    val paper: String,
    val copies: Int,
    val collate: Boolean,
    val mediaSize: String?,   // null means A4, see [size]
    val quality: String?,
) {
    val color get() = colorMode == "COLOR"
    val size get() = mediaSize ?: "A4"
    /**
     * Case-sensitive match: "high" or null yields false.
     */
    val highQuality get() = quality == "HIGH"
}
