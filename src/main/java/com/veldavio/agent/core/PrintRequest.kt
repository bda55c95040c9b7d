package com.veldavio.agent.core

import java.io.File

/** A single print instruction. */
data class PrintRequest(
    val printerName: String,
    val pdf: File,
    val documentName: String,
    val color: Boolean,
    val duplex: Boolean,
    val copies: Int,
    val collate: Boolean,
    val paper: String,
    val expectedPages: Int,
    /**
     * Physical paper size ("A4" | "A3"); any other value omits @PJL SET PAPER and
     * leaves the printer's default.
     */
    val mediaSize: String = "A4",
    /**
     * Request high quality: emit @PJL SET RESOLUTION=600 in the spool header.
     */
    val highQuality: Boolean = false,
)
