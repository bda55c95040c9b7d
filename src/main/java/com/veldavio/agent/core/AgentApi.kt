/*
 * Declares the agent's calls to the server: leasing and downloading a job, listing jobs, posting
 * job events and sending heartbeats with printer details.
 */
package com.veldavio.agent.core

import java.io.File

/** The server side of the agent protocol. */
interface AgentApi {
    fun lease(jobId: String, attemptId: String): LeaseResponse
    fun download(lease: LeaseResponse, destination: File)
    fun listJobs(): List<JobSummary>
    fun postEvent(jobId: String, event: AgentEvent)
    fun heartbeat(version: String, printers: List<PrinterInfo>)
}
