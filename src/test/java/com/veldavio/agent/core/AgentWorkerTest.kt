/*
 * Runs AgentWorker against a ShopStub that holds job J1 with a small PDF body, printing through a
 * FilePrinterBackend into a temp folder. Each test pairs a new agent while its fields are set up,
 * and the worker shares that pairing's token, agent id and public key. The stub records what the
 * agent reports as "jobId EVENT" strings in stub.events. The tests check what was printed, which
 * events were sent, and whether the journal was left empty.
 */
package com.veldavio.agent.core

import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.ShopStub

@RunWith(RobolectricTestRunner::class)
class AgentWorkerTest {
    private val dir = Files.createTempDirectory("agent").toFile()
    private val stub = ShopStub(0).apply { addJob("J1", "A-100", "%PDF-1.4 test".toByteArray()); start() }
    private val base = "http://127.0.0.1:${stub.port()}"
    private val pairing = HttpAgentApi(base, null).pair(ShopStub.CODE, "test phone")
    private val api = HttpAgentApi(base, pairing.agentToken)
    private val journal = JobJournal(File(dir, "journal.json"))

    @After fun stop() = stub.stop()

    /**
     * The key and journal can be swapped per test. Everything else matches the pairing above.
     */
    private fun worker(key: String = pairing.ticketPublicKey, journal: JobJournal = this.journal) =
        AgentWorker(api, FilePrinterBackend(File(dir, "out")), journal, TicketVerifier(key),
            pairing.agentId, File(dir, "tmp"), Duration.ofSeconds(30))

    @Test fun printsALeasedJobAndReportsItDone() {
        worker().runOnce()
        assertEquals("%PDF-1.4 test", File(dir, "out").listFiles { f -> f.name.endsWith(".pdf") }!!.single().readText())
        assertEquals(listOf("J1 SPOOLER_SUBMITTED", "J1 SPOOLER_COMPLETED"), stub.events)
        // A finished job leaves no journal entry behind.
        assertTrue(journal.getAll().isEmpty())
    }

    @Test fun refusesATicketSignedWithAnotherKeyAndReturnsTheJob() {
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        // A key from another pair makes signature checking fail. The job should be released back
        // to QUEUED with nothing printed.
        worker(Base64.getEncoder().encodeToString(other.public.encoded)).runOnce()
        assertEquals(listOf("J1 RELEASED"), stub.events)
        assertEquals("QUEUED", stub.status("J1"))
        assertTrue(File(dir, "out").list().isNullOrEmpty())
    }

    @Test fun recoverSettlesAttemptsCutShortByARestart() {
        stub.addJob("J2", "A-200", ByteArray(1))
        api.heartbeat("test", listOf())
        api.lease("J1", "a1")
        api.lease("J2", "a2")
        // J1 is left as if cut short while being submitted, with a document name. J2 is left only
        // begun, in LEASING.
        journal.update(journal.begin("J1", "a1"), JournalState.SUBMITTING) { it.documentName = "Veldavio A-100 J1:1" }
        journal.begin("J2", "a2")
        // A new JobJournal reads the file back, as a restart would.
        val reopened = JobJournal(File(dir, "journal.json"))
        worker(journal = reopened).recover()
        // The submit that may have reached the printer is reported as OUTCOME_UNKNOWN, while the
        // attempt that never got past leasing is released.
        assertEquals(listOf("J1 OUTCOME_UNKNOWN", "J2 RELEASED"), stub.events)
        assertTrue(reopened.getAll().isEmpty())
    }

    @Test fun httpErrorsBecomeTheirExceptions() {
        // A wrong code gives ApiException BAD_CODE, and an unknown token gives
        // AgentRevokedException. A second lease of J1 under a different attempt gives
        // ApiConflictException ALREADY_LEASED.
        assertEquals("BAD_CODE", assertThrows(ApiException::class.java) { HttpAgentApi(base, null).pair("000000", "x") }.code)
        assertThrows(AgentRevokedException::class.java) { HttpAgentApi(base, "wrong").listJobs() }
        api.lease("J1", "a1")
        assertEquals("ALREADY_LEASED", assertThrows(ApiConflictException::class.java) { api.lease("J1", "a2") }.code)
    }
}
