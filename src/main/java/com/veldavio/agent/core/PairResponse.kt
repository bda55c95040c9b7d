/*
 * Builds a PairResponse from a pairing reply through parse: agent, token and key strings are
 * required, outlet id and name come from a nested outlet object, and heartbeat and lease seconds
 * default to 30 and 120.
 */
package com.veldavio.agent.core

import org.json.JSONObject

/** Parsed pairing response. */
data class PairResponse(
    val agentId: String,
    val agentToken: String,
    val outletId: String,
    val outletName: String,
    val ticketPublicKey: String,
    val heartbeatSeconds: Int,
    val leaseSeconds: Int,
    val trialNote: String?,
) {
    companion object {
        fun parse(json: JSONObject): PairResponse {
            // getJSONObject throws JSONException when outlet is missing or not an object, so parse
            // fails rather than returning partial data.
            val outlet = json.getJSONObject("outlet")
            return PairResponse(
                agentId = json.getString("agentId"),
                agentToken = json.getString("agentToken"),
                outletId = outlet.getString("id"),
                outletName = outlet.getString("name"),
                ticketPublicKey = json.getString("ticketPublicKey"),
                heartbeatSeconds = json.optInt("heartbeatSeconds", 30),
                leaseSeconds = json.optInt("leaseSeconds", 120),
                trialNote = json.optStringOrNull("trialNote"),
            )
        }
    }
}
