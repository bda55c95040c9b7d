/*
 * Turns a JSON print ticket into a typed JobTicket. The nested settings and asset objects become
 * TicketSettings and TicketAsset, and the two timestamp strings become Instants through parseTime.
 */
package com.veldavio.agent.core

import java.time.Instant

import org.json.JSONObject

/**
 * The print ticket for one leased job: what to print, where, and with which settings.
 */
data class JobTicket(
    val v: Int,
    val jobId: String,
    val orderId: String,
    val outletId: String,
    val agentId: String,
    val leaseId: String,
    val attempt: Int,
    val printerName: String,
    val settings: TicketSettings,
    val asset: TicketAsset,
    val issuedAt: Instant,
    val expiresAt: Instant,
) {
    companion object {
        /**
         * Required fields use get* calls, which throw JSONException when a key is missing or has
         * the wrong type. Optional fields take defaults: attempt is 1, paper is "STANDARD" and
         * collate is true. mediaSize and quality become null when absent or JSON null.
         */
        fun parse(json: JSONObject): JobTicket {
            // settings and asset must both be nested objects, or getJSONObject throws before any
            // ticket is built.
            val s = json.getJSONObject("settings")
            val a = json.getJSONObject("asset")
            // issuedAt and expiresAt need an explicit offset such as a trailing Z, because
            // parseTime parses them as OffsetDateTime.
            return JobTicket(
                v = json.getInt("v"),
                jobId = json.getString("jobId"),
                orderId = json.getString("orderId"),
                outletId = json.getString("outletId"),
                agentId = json.getString("agentId"),
                leaseId = json.getString("leaseId"),
                attempt = json.optInt("attempt", 1),
                printerName = json.getString("printerName"),
                settings = TicketSettings(
                    colorMode = s.getString("colorMode"),
                    duplex = s.getBoolean("duplex"),
                    paper = s.optString("paper", "STANDARD"),
                    copies = s.getInt("copies"),
                    collate = s.optBoolean("collate", true),
                    mediaSize = s.optStringOrNull("mediaSize"),
                    quality = s.optStringOrNull("quality"),
                ),
                asset = TicketAsset(
                    sha256 = a.getString("sha256"),
                    pages = a.getInt("pages"),
                    bytes = a.getLong("bytes"),
                ),
                issuedAt = parseTime(json.getString("issuedAt")),
                expiresAt = parseTime(json.getString("expiresAt")),
            )
        }
    }
}
