/*
 * Describes one visible printer and serializes it into a JSON object, writing the status enum by
 * name.
 */
package com.veldavio.agent.core

import org.json.JSONArray
import org.json.JSONObject

data class PrinterInfo(
    val name: String,
    val isDefault: Boolean,
    val supportsColor: Boolean,
    val supportsDuplex: Boolean,
    val status: PrinterStatus,
    /** Paper sizes the device advertises, or null when unknown. */
    val sizes: List<String>? = null,
) {
    /**
     * Keys mirror the property names; sizes is left out entirely when null rather than written as
     * JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("name", name)
        .put("isDefault", isDefault)
        .put("supportsColor", supportsColor)
        .put("supportsDuplex", supportsDuplex)
        .put("status", status.name)
        .apply { if (sizes != null) put("sizes", JSONArray(sizes)) } // omit when unknown
}
