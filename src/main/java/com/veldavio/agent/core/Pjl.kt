/*
 * Frames a PDF as a PJL print job. header builds the job settings from a PrintRequest and ends by
 * switching the printer to PDF, footer ends the job by name, and write streams the header, the raw
 * PDF and the footer to one output in that order. Header and footer use the same filtered job
 * name.
 */
package com.veldavio.agent.core

import java.io.InputStream
import java.io.OutputStream

/**
 * PJL job wrapper: frames raw PDF bytes with a PJL header and footer.
 */
object Pjl {
    /**
     * Escape sequence that opens the header and brackets the footer's end-of-job line.
     */
    private const val UEL = "\u001B%-12345X"

    /**
     * Build the PJL prelude that precedes the raw PDF bytes: job name, copies,
     * duplex, render mode, optional paper size and resolution, then a switch
     * into PDF processing.
     */
    fun header(request: PrintRequest): String = buildString {
        append(UEL)
        append("@PJL\r\n")
        // jobName drops double quotes and non-printable characters, e.g. Q3 "final" ✓ becomes Q3
        // final with a trailing space.
        append("@PJL JOB NAME=\"${jobName(request.documentName)}\"\r\n")
        // Collated copies use QTY, uncollated copies use COPIES.
        if (request.collate) { append("@PJL SET QTY=${request.copies}\r\n") } else { append("@PJL SET COPIES=${request.copies}\r\n") }
        if (request.duplex) {
            // long-edge binding
            append("@PJL SET DUPLEX=ON\r\n")
            append("@PJL SET BINDING=LONGEDGE\r\n")
        } else {
            append("@PJL SET DUPLEX=OFF\r\n")
        }
        append("@PJL SET RENDERMODE=${if (request.color) "COLOR" else "GRAYSCALE"}\r\n")
        // Only known sizes are sent; anything else leaves the printer default.
        paper(request.mediaSize)?.let { append("@PJL SET PAPER=$it\r\n") }
        if (request.highQuality) append("@PJL SET RESOLUTION=600\r\n")
        append("@PJL ENTER LANGUAGE=PDF\r\n")
    }

    fun footer(request: PrintRequest): String = buildString {
        append(UEL)
        append("@PJL EOJ NAME=\"${jobName(request.documentName)}\"\r\n")
        append(UEL)
    }

    /** Stream `header + pdfBytes + footer` into [out]; returns bytes written. */
    fun write(request: PrintRequest, pdf: InputStream, out: OutputStream): Long {
        var total = 0L
        header(request).toByteArray(Charsets.US_ASCII).let { out.write(it); total += it.size }
        val buf = ByteArray(16 * 1024)
        while (true) {
            val n = pdf.read(buf)
            // A negative count marks end of stream; the PDF stream is not closed here.
            if (n < 0) break
            out.write(buf, 0, n)
            total += n
        }
        footer(request).toByteArray(Charsets.US_ASCII).let { out.write(it); total += it.size }
        // Flushes but leaves closing out to the caller.
        out.flush()
        return total
    }

    /**
     * Matching is case-sensitive, so a4 or Letter yields null and no PAPER line.
     */
    private fun paper(mediaSize: String): String? = when (mediaSize) {
        "A4" -> "A4"
        "A3" -> "A3"
        else -> null
    }

    // Printable ASCII without double quotes, at most 80 characters.
    private fun jobName(name: String): String =
        name.filter { it.code in 32..126 && it != '"' }.take(80)
}
