package com.veldavio.agent.core

/**
 * Outcome of handing a job to the spooler.
 */
data class SubmitResult(
    /** Spooler job identifier, if one was returned. */
    val spoolerJobId: String?,
)
