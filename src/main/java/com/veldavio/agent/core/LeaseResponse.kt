/*
 * Reads one lease reply, keeping the ticket as an unparsed string.
 */
package com.veldavio.agent.core

import org.json.JSONObject

/** One leased job: the ticket plus the path of its asset. */
data class LeaseResponse(
    val jobId: String,
    val leaseId: String,
    val ticket: String,
    val assetPath: String,
) {
    companion object {
        /**
         * All four fields are required and positional, so their order must match the constructor.
         */
        fun parse(json: JSONObject) = LeaseResponse(
            json.getString("jobId"),
            json.getString("leaseId"),
            json.getString("ticket"),
            json.getString("assetPath"),
        )
    }
}
