/*
 * One job as the server lists it: its id, status (such as QUEUED or LEASED), the lease id when it
 * is leased, and the pickup code the shop knows the order by.
 */
package com.veldavio.agent.core

import org.json.JSONObject

data class JobSummary(
    val jobId: String,
    val status: String,
    val leaseId: String?,
    val pickupCode: String,
) {
    companion object {
        fun parse(json: JSONObject) = JobSummary(
            jobId = json.getString("jobId"),
            status = json.getString("status"),
            leaseId = json.optStringOrNull("leaseId"),
            pickupCode = json.optString("pickupCode", ""),
        )
    }
}
