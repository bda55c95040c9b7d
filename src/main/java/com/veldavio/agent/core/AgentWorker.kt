/*
 * Runs a print agent's polling loop: it sends heartbeats with the printer list, takes each job the
 * server lists, and walks it through lease, ticket check, download, file check, printer check and
 * spooler submission, reporting each outcome as an event. A JobJournal keyed by job id holds each
 * attempt's state (DOWNLOADED, SUBMITTING, SUBMITTED, REPORTED and others), so work cut short by a
 * crash can be settled by recover at the next start. run must be the entry point: it clears temp
 * files and calls recover before looping over runOnce. Each turn sends a heartbeat when one is
 * due, re-reports SUBMITTED records, handles the listed jobs in order, then polls the spooler for
 * REPORTED records.
 */
package com.veldavio.agent.core

import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * The agent's loop: heartbeat, claim a job, verify its ticket, hand the
 * file to the system print spooler, and report the outcome to the server.
 * Jobs are handled one at a time.
 *
 * Everything external is behind an interface and the clock is an injected
 * function.
 */
class AgentWorker(
    private val api: AgentApi,
    private val printers: PrinterBackend,
    private val journal: JobJournal,
    private val verifier: TicketVerifier,
    private val agentId: String,
    private val tempDir: File,
    private val heartbeat: Duration,
    private val poll: Duration = Duration.ofSeconds(5),
    private val clock: () -> Instant = { Instant.now() },
) {
    // Written only through setStatus, which fires onStatus only when the value actually changes.
    @Volatile var status: AgentStatus = AgentStatus.STARTING
        private set
    // Replaced as a whole list at each heartbeat.
    @Volatile var lastPrinters: List<PrinterInfo> = emptyList()
        private set

    // Both callbacks are invoked synchronously on the thread running run or runOnce; the defaults
    // do nothing.
    var onLog: (AgentLogEntry) -> Unit = {}
    var onStatus: (AgentStatus) -> Unit = {}

    // Instant.MIN is never after the clock, so the first runOnce, or the first one after
    // refreshPrinters or a printer mismatch, sends a heartbeat.
    @Volatile private var nextHeartbeat: Instant = Instant.MIN

    /** Runs until [stopped] returns true. */
    fun run(stopped: () -> Boolean) {
        // Files left by an earlier run belong to no live attempt: recover only releases or
        // reports, and never needs them.
        cleanTemp()
        try {
            // recover runs only here. Records it could not settle stay in the journal, where
            // handle and flushUnreported may meet them again.
            recover()
        } catch (e: AgentRevokedException) {
            revoked(e)
            return
        } catch (e: Exception) {
            write("warn", "Could not settle earlier jobs yet: ${e.message}")
        }

        // Any failure other than revocation or interruption marks the agent OFFLINE and the loop
        // carries on. The status stays OFFLINE until a heartbeat succeeds or a print attempt
        // finishes.
        loop@ while (!stopped()) {
            try {
                runOnce()
            } catch (e: AgentRevokedException) {
                revoked(e)
                return
            } catch (e: InterruptedException) {
                break
            } catch (e: Exception) {
                write("warn", "Connection problem: ${e.message}")
                setStatus(AgentStatus.OFFLINE)
            }
            // Sleeps in 200 ms steps so a stop request is seen quickly. A 5 s poll is 25 steps; an
            // 1100 ms poll rounds up to 1200 ms.
            var waited = 0L
            while (waited < poll.toMillis() && !stopped()) {
                try {
                    Thread.sleep(200)
                    waited += 200
                } catch (e: InterruptedException) {
                    break@loop
                }
            }
        }
        // Revocation returns earlier and leaves REVOKED in place instead.
        setStatus(AgentStatus.STOPPED)
    }

    /** Forces a heartbeat with a fresh printer list on the next turn. */
    fun refreshPrinters() { nextHeartbeat = Instant.MIN }

    /** One turn of the loop. */
    fun runOnce() {
        // For example, with a 30 s heartbeat sent at 12:00:00, the next one is due at 12:00:30.
        // nextHeartbeat advances only after the call succeeds, so a failed heartbeat is retried on
        // the next turn.
        if (!clock().isBefore(nextHeartbeat)) {
            lastPrinters = printers.listPrinters()
            api.heartbeat(AgentInfo.VERSION, lastPrinters)
            nextHeartbeat = clock().plus(heartbeat)
            // The "Connected" line is logged only when coming from STARTING or OFFLINE, not on
            // every heartbeat.
            if (status == AgentStatus.STARTING || status == AgentStatus.OFFLINE) {
                val ready = lastPrinters.count { it.status == PrinterStatus.READY }
                write("info", "Connected. $ready printer(s) ready.")
            }
            setStatus(AgentStatus.CONNECTED)
        }

        // A failure while handling one job ends the turn, so the remaining jobs and watchPrinter
        // wait for the next turn.
        flushUnreported()
        for (job in api.listJobs()) {
            handle(job)
        }
        watchPrinter()
    }

    private fun handle(job: JobSummary) {
        val entry = journal.get(job.jobId)
        if (job.status == "LEASED") {
            // A lease with no matching record here cannot be accounted for:
            // report it as unknown and leave the lease alone.
            if (entry == null || entry.attemptId != job.leaseId) {
                // With no lease id there is nothing to report against, so the job is skipped
                // without an event.
                val leaseId = job.leaseId ?: return
                report(job.jobId, leaseId, AgentEvents.OUTCOME_UNKNOWN,
                    "Lease found without a record on this phone")
                return
            }
            // Our own attempt already at the printer is left to finish.
            if (entry.state >= JournalState.SUBMITTING) return
        }
        // A fresh attempt gets a fresh id; a record that never reached the
        // printer has nothing on paper and may retry under the same one.
        val attemptId =
            if (entry == null || entry.state >= JournalState.SUBMITTING) UUID.randomUUID().toString()
            else entry.attemptId
        // Attempt id choice: with no record, a new UUID. A record at DOWNLOADED or earlier keeps
        // its id. A record at SUBMITTING or later, on a job not LEASED, gets a new id. The >=
        // tests rely on the declaration order of JournalState.
        print(job, attemptId)
    }

    private fun print(job: JobSummary, attemptId: String) {
        // The record is reused only when its attempt id matches; otherwise journal.begin starts
        // one for this attempt.
        val entry = journal.get(job.jobId)
            ?.takeIf { it.attemptId == attemptId }
            ?: journal.begin(job.jobId, attemptId)
        // The file name ties the download to one job and attempt, e.g. "J1-abc.pdf".
        val pdf = File(tempDir, "${job.jobId}-${attemptId}.pdf")
        try {
            // 1. Claim. Losing the lease is logged as info, not an error.
            val lease = try {
                api.lease(job.jobId, attemptId)
            } catch (e: ApiConflictException) {
                // A lost lease removes the record and posts no event, since this agent never held
                // the job.
                write("info", "Order ${job.pickupCode}: not available (${e.code}).")
                journal.remove(job.jobId)
                return
            }

            // 2. Verify the ticket before the PDF is downloaded.
            val ticket = try {
                // The ticket is checked against this job id, attempt id and agent id before any
                // file is fetched.
                verifier.verify(lease.ticket, job.jobId, attemptId, agentId)
            } catch (e: TicketException) {
                // A ticket that fails the check is refused and the lease given back.
                write("error", "Order ${job.pickupCode}: refused, ticket check failed: ${e.message}")
                release(job.jobId, attemptId, "Ticket rejected: ${e.message}")
                return
            }

            // 3. Download the file and check it against the ticket.
            setStatus(AgentStatus.PRINTING)
            // Makes sure the directory exists before the download writes into it; the result is
            // not checked.
            tempDir.mkdirs()
            api.download(lease, pdf)
            try {
                // The file check is a static call on TicketVerifier, not on the injected verifier.
                TicketVerifier.verifyAsset(pdf, ticket.asset)
            } catch (e: TicketException) {
                write("error", "Order ${job.pickupCode}: ${e.message}")
                release(job.jobId, attemptId, e.message ?: "File check failed")
                return
            }
            // The printer name is stored here because recover needs it to query the spooler for a
            // SUBMITTING record.
            journal.update(entry, JournalState.DOWNLOADED) { it.printerName = ticket.printerName }

            // 4. Printer still exists, is ready, and is compatible.
            val printer = printers.listPrinters().firstOrNull { it.name == ticket.printerName }
            // The first failing check gives the reason. For example, a colour ticket on a ready
            // printer without colour gives "printer cannot print colour". Null or empty sizes mean
            // no size limit.
            val why = when {
                printer == null -> "printer not found on this phone"
                printer.status != PrinterStatus.READY -> "printer is ${printer.status}"
                ticket.settings.color && !printer.supportsColor -> "printer cannot print colour"
                ticket.settings.duplex && !printer.supportsDuplex -> "printer cannot print double-sided"
                !printer.sizes.isNullOrEmpty() && ticket.settings.size !in printer.sizes ->
                    "printer has no ${ticket.settings.size} paper size"
                else -> null
            }
            if (why != null) {
                // Nothing reached paper: give the lease back.
                write("warn", "Order ${job.pickupCode}: $why; returned to the queue.")
                release(job.jobId, attemptId, why)
                // Forces a heartbeat next turn so the server gets a fresh printer list.
                nextHeartbeat = Instant.MIN
                return
            }

            // 5. The dangerous moment, made recoverable: the name goes into
            //    the journal BEFORE the spooler call, so a crash in between
            //    can find this exact document again.
            val documentName = "Veldavio ${job.pickupCode} ${job.jobId}:${ticket.attempt}"
            // This must come before submit: if the process dies during the call, recover finds
            // SUBMITTING with this name.
            journal.update(entry, JournalState.SUBMITTING) { it.documentName = documentName }

            val request = PrintRequest(
                printerName = ticket.printerName,
                pdf = pdf,
                documentName = documentName,
                color = ticket.settings.color,
                duplex = ticket.settings.duplex,
                copies = ticket.settings.copies,
                collate = ticket.settings.collate,
                paper = ticket.settings.paper,
                expectedPages = ticket.asset.pages,
                mediaSize = ticket.settings.size,
                highQuality = ticket.settings.highQuality,
            )
            // Deferred and not-started failures are known not to have printed. Any other exception
            // is settled by asking the spooler.
            val result = try {
                printers.submit(request)
            } catch (e: PrintDeferredException) {
                // Not confirmed on the phone yet: nothing reached paper, so
                // give the lease back.
                write("info", "Order ${job.pickupCode}: ${e.message}; back in the queue.")
                release(job.jobId, attemptId, e.message ?: "Not confirmed on the phone")
                return
            } catch (e: PrintNotStartedException) {
                // The printer refused the job: a clean failure, never a blind retry.
                write("error", "Order ${job.pickupCode}: printer refused the job: ${e.message}")
                report(job.jobId, attemptId, AgentEvents.FAILED, e.message)
                journal.remove(job.jobId)
                return
            } catch (e: InterruptedException) {
                // Rethrown so the generic catch below does not count an interrupt as a print
                // failure; run then leaves its loop, and the finally block still runs.
                throw e
            } catch (e: Exception) {
                // No spooler job id exists yet, so the search is by printer and document name
                // only.
                val seen = printers.jobState(ticket.printerName, null, documentName)
                if (seen == SpoolerJobState.NOT_FOUND) {
                    // No document with this name reached the spooler, so
                    // nothing was sent.
                    write("error", "Order ${job.pickupCode}: print failed before anything was sent: ${e.message}")
                    report(job.jobId, attemptId, AgentEvents.FAILED, e.message)
                } else {
                    write("error", "Order ${job.pickupCode}: outcome unknown, check the printer: ${e.message}")
                    report(job.jobId, attemptId, AgentEvents.OUTCOME_UNKNOWN, e.message)
                }
                // Both branches drop the record, so this attempt is never resubmitted.
                journal.remove(job.jobId)
                return
            }

            // 6. Accepted by the spooler. From here paper may exist, so the
            //    lease is kept.
            journal.update(entry, JournalState.SUBMITTED) { it.spoolerJobId = result.spoolerJobId }
            // If this report fails with anything but a conflict, the record stays SUBMITTED and
            // flushUnreported retries it next turn.
            report(job.jobId, attemptId, AgentEvents.SPOOLER_SUBMITTED, null, result.spoolerJobId)
            journal.update(entry, JournalState.REPORTED)
            write("info", "Order ${job.pickupCode}: sent to ${ticket.printerName} " +
                "(${ticket.asset.pages} page(s) x ${ticket.settings.copies}).")
        } finally {
            // The downloaded file never outlives the attempt.
            pdf.delete()
            // Runs after every attempt, including the early returns, so PRINTING never outlasts
            // the attempt.
            setStatus(AgentStatus.CONNECTED)
        }
    }

    /** Reports every accepted job once and marks it reported. */
    private fun flushUnreported() {
        // report swallows conflicts, so a record still moves to REPORTED when the server refuses
        // the event.
        for (entry in journal.getAll().filter { it.state == JournalState.SUBMITTED }) {
            report(entry.jobId, entry.attemptId, AgentEvents.SPOOLER_SUBMITTED, null, entry.spoolerJobId)
            journal.update(entry, JournalState.REPORTED)
        }
    }

    /** Watches accepted jobs on their printer and reports the final state. */
    private fun watchPrinter() {
        // Both spooler lookups pass empty strings when the journal lacks a printer or document
        // name.
        for (entry in journal.getAll().filter { it.state == JournalState.REPORTED }) {
            val state = printers.jobState(
                entry.printerName.orEmpty(), entry.spoolerJobId, entry.documentName.orEmpty(),
            )
            // A job missing from the spooler for more than 30 seconds is
            // taken as completed and purged.
            val age = Duration.between(entry.updatedAt, clock())
            // For example, NOT_FOUND at 20 s leaves the record; at 31 s it is reported completed.
            // QUEUED or PRINTING records stay until 24 h, then are dropped without an event.
            when {
                state == SpoolerJobState.COMPLETED ||
                    (state == SpoolerJobState.NOT_FOUND && age > Duration.ofSeconds(30)) -> {
                    report(entry.jobId, entry.attemptId, AgentEvents.SPOOLER_COMPLETED, null, entry.spoolerJobId)
                    journal.remove(entry.jobId)
                }
                state == SpoolerJobState.ERROR -> {
                    // The shop, not a retry, sorts this out.
                    write("error", "Printer reported an error on job ${entry.jobId}; the shop must check the output.")
                    report(entry.jobId, entry.attemptId, AgentEvents.OUTCOME_UNKNOWN,
                        "Printer reported an error", entry.spoolerJobId)
                    journal.remove(entry.jobId)
                }
                age > Duration.ofHours(24) -> journal.remove(entry.jobId)
            }
        }
    }

    /** Settles journal records left behind by an earlier run. */
    fun recover() {
        // Each record is settled on its own; a conflict drops only that record, while any other
        // exception stops the whole pass.
        for (entry in journal.getAll()) {
            try {
                when (entry.state) {
                    JournalState.LEASING, JournalState.DOWNLOADED -> {
                        // Nothing reached paper, so give it back.
                        release(entry.jobId, entry.attemptId, "Agent restarted before printing")
                    }
                    JournalState.SUBMITTING -> {
                        // The crash moment. Ask the spooler with the name we
                        // wrote down before the call.
                        val seen = printers.jobState(entry.printerName.orEmpty(), null,
                            entry.documentName.orEmpty())
                        // Only QUEUED or PRINTING proves the document is in the spooler.
                        // COMPLETED, ERROR and NOT_FOUND all end as OUTCOME_UNKNOWN.
                        if (seen == SpoolerJobState.QUEUED || seen == SpoolerJobState.PRINTING) {
                            report(entry.jobId, entry.attemptId, AgentEvents.SPOOLER_SUBMITTED,
                                "Recovered after restart")
                            journal.update(entry, JournalState.REPORTED)
                        } else {
                            report(entry.jobId, entry.attemptId, AgentEvents.OUTCOME_UNKNOWN,
                                "Agent restarted while sending to printer")
                            journal.remove(entry.jobId)
                        }
                    }
                    JournalState.SUBMITTED -> {
                        // The spooler took it before the crash.
                        report(entry.jobId, entry.attemptId, AgentEvents.SPOOLER_SUBMITTED, null, entry.spoolerJobId)
                        journal.update(entry, JournalState.REPORTED)
                    }
                    JournalState.REPORTED -> { /* still watched by watchPrinter */ }
                }
            } catch (_: ApiConflictException) {
                // The server no longer accepts this lease: just forget it.
                journal.remove(entry.jobId)
            }
        }
    }

    /** Returns a lease to the queue and forgets the attempt. */
    private fun release(jobId: String, attemptId: String, reason: String) {
        // If the report throws something other than a conflict, the record is not removed and the
        // exception reaches the caller.
        report(jobId, attemptId, AgentEvents.RELEASED, reason)
        journal.remove(jobId)
    }

    /** Reports an event; a conflict is logged, never fatal. */
    private fun report(jobId: String, attemptId: String, type: String, detail: String?, spoolerJobId: String? = null) {
        // Only conflicts are caught here; other failures propagate to the caller, and in run they
        // lead to OFFLINE.
        try {
            api.postEvent(jobId, AgentEvent(attemptId, type, spoolerJobId, detail))
        } catch (e: ApiConflictException) {
            write("warn", "Job $jobId: server did not accept $type (${e.code}).")
        }
    }

    private fun revoked(e: AgentRevokedException) {
        write("error", "This phone was unlinked from the shop (${e.message}). Pair it again.")
        setStatus(AgentStatus.REVOKED)
    }

    /** Deletes any files left in the temp directory. */
    private fun cleanTemp() {
        // listFiles returns null when the directory is missing, and then nothing happens.
        tempDir.listFiles()?.forEach { it.delete() }
    }

    private fun setStatus(value: AgentStatus) {
        // Repeated values are ignored, so onStatus only sees changes.
        if (status == value) return
        status = value
        onStatus(value)
    }

    private fun write(level: String, message: String) {
        // Log entries are stamped with the injected clock, not the system time.
        onLog(AgentLogEntry(clock(), level, message))
    }
}
