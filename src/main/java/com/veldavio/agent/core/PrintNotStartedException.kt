package com.veldavio.agent.core

/**
 * Thrown by a [PrinterBackend] when a print job was never started.
 */
class PrintNotStartedException(message: String, cause: Throwable? = null) : Exception(message, cause)
