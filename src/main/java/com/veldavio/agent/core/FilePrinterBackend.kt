/*
 * Implements PrinterBackend on the file system. submit first checks that the named printer is
 * READY, then copies the PDF under a sanitized document name and writes the job options beside it.
 * jobState later reports COMPLETED exactly when that file exists. Both methods build the path
 * through sanitize, so they must be given the same document name.
 */
package com.veldavio.agent.core

import java.io.File
import org.json.JSONObject

/**
 * A [PrinterBackend] that "prints" by copying the PDF into a directory, next to a JSON
 * file holding the print options.
 *
 * There is no real spooler, so completion is immediate: once the file exists the job
 * counts as done.
 */
class FilePrinterBackend(
    private val outputDirectory: File,
    val printers: List<PrinterInfo> = listOf(
        PrinterInfo("Veldavio File Printer", true, true, true, PrinterStatus.READY, MediaSizes.ALL),
    ),
) : PrinterBackend {

    /**
     * This per-instance counter starts at 1, so the first job id is "1".
     */
    private var nextId = 1

    override fun listPrinters(): List<PrinterInfo> = printers

    override fun submit(request: PrintRequest): SubmitResult {
        // The request fails unless some printer has this name and READY status; the default list
        // has one such printer.
        if (printers.none { it.name == request.printerName && it.status == PrinterStatus.READY }) {
            throw PrintNotStartedException("Printer '${request.printerName}' is not available")
        }
        outputDirectory.mkdirs()
        val target = File(outputDirectory, "${sanitize(request.documentName)}.pdf")
        // If two names sanitize alike, they share one file, and the later copy replaces the
        // earlier one.
        request.pdf.copyTo(target, overwrite = true)
        // The options file appends ".json" to the PDF path, giving "X.pdf.json".
        File(target.path + ".json").writeText(
            JSONObject()
                .put("printerName", request.printerName)
                .put("color", request.color)
                .put("duplex", request.duplex)
                .put("copies", request.copies)
                .put("collate", request.collate)
                .put("mediaSize", request.mediaSize)
                .put("pages", request.expectedPages)
                .toString(2),
        )
        return SubmitResult((nextId++).toString())
    }

    /**
     * Only the file's existence decides the state.
     */
    override fun jobState(printerName: String, spoolerJobId: String?, documentName: String): SpoolerJobState {
        val file = File(outputDirectory, "${sanitize(documentName)}.pdf")
        return if (file.exists()) SpoolerJobState.COMPLETED else SpoolerJobState.NOT_FOUND
    }

    companion object {
        /**
         * Keeps letters, digits, '-' and '_' and turns every other character into '_', so "Invoice
         * 3/4.pdf" becomes "Invoice_3_4_pdf".
         */
        fun sanitize(s: String): String =
            s.map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '_' }.joinToString("")
    }
}
