package com.veldavio.agent.core

/**
 * Metadata of a ticket PDF: its SHA-256 digest, page count and size in bytes.
 */
data class TicketAsset(
    val sha256: String,
    val pages: Int,
    val bytes: Long,
)
