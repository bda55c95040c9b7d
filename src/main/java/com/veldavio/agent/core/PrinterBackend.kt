/*
 * Contract for a print path: list printers with their capabilities, submit a PrintRequest, then
 * probe that job's spooler state by printer, job id and document name.
 */
package com.veldavio.agent.core

import java.io.IOException
import org.json.JSONException

/**
 * Abstraction over the printer spool path.
 */
interface PrinterBackend {
    /** Visible printers + capabilities. */
    fun listPrinters(): List<PrinterInfo>
    /**
     * Submit a print job; returns the spool handle. The declared checked exceptions let Java
     * callers catch deferred and not-started outcomes separately from I/O errors.
     */
    @Throws(
        PrintDeferredException::class,
        PrintNotStartedException::class,
        IOException::class,
        InterruptedException::class,
        JSONException::class,
    )
    fun submit(request: PrintRequest): SubmitResult
    /** Probe a previously submitted spool job. */
    fun jobState(printerName: String, spoolerJobId: String?, documentName: String): SpoolerJobState
}
