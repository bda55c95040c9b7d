/*
 * JSON and time helpers shared by the parsers.
 */
package com.veldavio.agent.core

import java.time.Instant
import java.time.OffsetDateTime

import org.json.JSONObject

/**
 * Returns null for a missing key and for an explicit JSON null.
 */
fun JSONObject.optStringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) getString(key) else null

/**
 * Throws when the text has no offset.
 */
fun parseTime(s: String): Instant = OffsetDateTime.parse(s).toInstant()
