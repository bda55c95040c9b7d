/*
 * The agent protocol over HTTP with JSON bodies. Calls after pairing carry the agent token as a
 * bearer token. A failed call's body is {"code": ..., "message": ...}: 409 becomes
 * ApiConflictException, the code AGENT_REVOKED becomes AgentRevokedException, and anything else
 * an ApiException.
 */
package com.veldavio.agent.core

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class HttpAgentApi(baseUrl: String, private val token: String?) : AgentApi {
    private val base = baseUrl.trimEnd('/')

    /** Links this phone to a shop with the pairing code the shop shows. */
    fun pair(code: String, deviceName: String): PairResponse = PairResponse.parse(JSONObject(
        call("POST", "/agent/pair", JSONObject()
            .put("code", code).put("name", deviceName).put("version", AgentInfo.VERSION))))

    /**
     * The attempt id goes in the body. A job already leased elsewhere comes back as 409 and so as
     * ApiConflictException.
     */
    override fun lease(jobId: String, attemptId: String): LeaseResponse = LeaseResponse.parse(
        JSONObject(call("POST", "/agent/jobs/${enc(jobId)}/lease", JSONObject().put("attemptId", attemptId))))

    override fun download(lease: LeaseResponse, destination: File) {
        // assetPath is appended to the base URL, so it must be a path on the same server. The
        // token is sent here too.
        val conn = open("GET", lease.assetPath)
        check(conn)
        // check throws before the destination is opened, so a refused download leaves the
        // destination file untouched. The body is streamed to the file without being held in
        // memory.
        conn.inputStream.use { input -> destination.outputStream().use { input.copyTo(it) } }
    }

    override fun listJobs(): List<JobSummary> {
        val jobs = JSONObject(call("GET", "/agent/jobs", null)).getJSONArray("jobs")
        return (0 until jobs.length()).map { JobSummary.parse(jobs.getJSONObject(it)) }
    }

    override fun postEvent(jobId: String, event: AgentEvent) {
        call("POST", "/agent/jobs/${enc(jobId)}/events", event.toJson())
    }

    override fun heartbeat(version: String, printers: List<PrinterInfo>) {
        call("POST", "/agent/heartbeat", JSONObject()
            .put("version", version).put("printers", JSONArray(printers.map { it.toJson() })))
    }

    private fun call(method: String, path: String, body: JSONObject?): String {
        val conn = open(method, path)
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // The body has to be written before check, because reading responseCode sends the
            // request.
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        check(conn)
        // An empty reply becomes "{}", so callers that parse a JSONObject still succeed.
        return conn.inputStream.use { String(it.readBytes()) }.ifEmpty { "{}" }
    }

    private fun open(method: String, path: String): HttpURLConnection {
        val conn = URL(base + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // Waits 15 s to connect and 60 s for each read before a timeout exception is thrown.
        conn.connectTimeout = 15_000
        conn.readTimeout = 60_000
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn
    }

    private fun check(conn: HttpURLConnection) {
        val status = conn.responseCode
        // Any status below 400 counts as success.
        if (status < HttpURLConnection.HTTP_BAD_REQUEST) return
        val text = conn.errorStream?.use { String(it.readBytes()) }.orEmpty()
        // A body that is not JSON, such as an HTML error page, falls back to the defaults. A 502
        // then becomes code HTTP_502.
        val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        val code = json.optString("code", "HTTP_$status")
        val message = json.optString("message", "HTTP $status")
        // 409 is tested first, so a 409 whose code is AGENT_REVOKED still throws
        // ApiConflictException.
        when {
            status == HttpURLConnection.HTTP_CONFLICT -> throw ApiConflictException(code)
            code == "AGENT_REVOKED" -> throw AgentRevokedException(message)
            else -> throw ApiException(status, code, message)
        }
    }

    /**
     * Form encoding, so a space in an id becomes "+" rather than "%20".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
