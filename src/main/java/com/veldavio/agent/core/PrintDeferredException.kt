package com.veldavio.agent.core

/**
 * Thrown by [PrinterBackend.submit] when a print job's outcome is deferred.
 */
class PrintDeferredException(message: String) : Exception(message)
