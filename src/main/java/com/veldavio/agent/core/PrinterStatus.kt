/*
 * Enumerates the printer states the agent can report, UNKNOWN included.
 */
package com.veldavio.agent.core

/**
 * Status of a printer as reported by the agent.
 */
enum class PrinterStatus {
    READY, BUSY, OFFLINE, ERROR, PAPER_OUT, PAUSED, UNKNOWN
}
