/*
 * Holds the mutable state of one job attempt and round-trips it through JSON. toJson writes every
 * field, with JSON null for missing optional strings, and parse reads the same layout back.
 */
package com.veldavio.agent.core

import java.time.Instant

import org.json.JSONObject

/** Journal entry recording the current state of one job attempt. */
class JournalEntry(
    val jobId: String,
    val attemptId: String,
    var state: JournalState,
    var printerName: String? = null,
    var documentName: String? = null,
    var spoolerJobId: String? = null,
    var updatedAt: Instant = Instant.now(),
) {
    /**
     * state is written by enum name and updatedAt as Instant text ending in Z, the forms that
     * parse and parseTime accept.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("jobId", jobId)
        .put("attemptId", attemptId)
        .put("state", state.name)
        .put("printerName", printerName ?: JSONObject.NULL)
        .put("documentName", documentName ?: JSONObject.NULL)
        .put("spoolerJobId", spoolerJobId ?: JSONObject.NULL)
        .put("updatedAt", updatedAt.toString())

    companion object {
        // An unknown state name makes valueOf throw IllegalArgumentException.
        fun parse(json: JSONObject) = JournalEntry(
            jobId = json.getString("jobId"),
            attemptId = json.getString("attemptId"),
            state = JournalState.valueOf(json.getString("state")),
            printerName = json.optStringOrNull("printerName"),
            documentName = json.optStringOrNull("documentName"),
            spoolerJobId = json.optStringOrNull("spoolerJobId"),
            updatedAt = parseTime(json.getString("updatedAt")),
        )
    }
}
