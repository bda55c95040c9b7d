/*
 * Describes one event for a lease and builds its JSON form, leaving out optional fields that are
 * null.
 */
package com.veldavio.agent.core

import org.json.JSONObject

data class AgentEvent(
    val leaseId: String,
    val type: String,
    val spoolerJobId: String? = null,
    val message: String? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject().put("leaseId", leaseId).put("type", type)
        // Long values are cut: spooler ids to 64 characters and messages to 500, so a
        // 700-character message keeps its first 500.
        spoolerJobId?.let { json.put("spoolerJobId", it.take(64)) }
        message?.let { json.put("message", it.take(500)) }
        return json
    }
}
