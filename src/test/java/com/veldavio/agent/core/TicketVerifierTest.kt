/*
 * Tests TicketVerifier with a new EC key pair and a clock fixed at now. ticket builds a signed
 * ticket for job J1, attempt a1 and agent agent-1 that expires two minutes after now by default.
 * refusal returns the message of the TicketException a call throws. One test checks each reason a
 * ticket is refused, and the other checks a file's size and SHA-256 against the ticket's asset.
 */
package com.veldavio.agent.core

import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.time.Instant
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TicketVerifierTest {
    private val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    private val now = Instant.parse("2026-12-24T10:00:00Z")
    /**
     * The trailing lambda replaces the clock, so expiry is judged at now.
     */
    private val verifier = TicketVerifier(Base64.getEncoder().encodeToString(key.public.encoded)) { now }

    private fun ticket(expiresAt: String = "2026-12-24T10:02:00Z"): String {
        // The leaseId "a1" is what verify compares against the attempt id.
        val json = """{"v":1,"jobId":"J1","orderId":"O1","outletId":"S1","agentId":"agent-1","leaseId":"a1",
            "printerName":"P","settings":{"colorMode":"BW","duplex":false,"copies":1},
            "asset":{"sha256":"00","pages":1,"bytes":3},"issuedAt":"2026-12-24T10:00:00Z","expiresAt":"$expiresAt"}"""
        val payload = json.toByteArray()
        val sig = Signature.getInstance("SHA256withECDSA").run { initSign(key.private); update(payload); sign() }
        // Encoded without padding; Java's URL decoder accepts input without padding.
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return b64.encodeToString(payload) + "." + b64.encodeToString(sig)
    }

    private fun refusal(ticket: String, jobId: String = "J1", attemptId: String = "a1", agentId: String = "agent-1") =
        assertThrows(TicketException::class.java) { verifier.verify(ticket, jobId, attemptId, agentId) }.message

    @Test fun acceptsOnlyASignedLiveTicketForThisJobAttemptAndAgent() {
        assertEquals("P", verifier.verify(ticket(), "J1", "a1", "agent-1").printerName)
        assertEquals("ticket is for another job", refusal(ticket(), jobId = "J2"))
        assertEquals("ticket is for another attempt", refusal(ticket(), attemptId = "a2"))
        assertEquals("ticket is for another agent", refusal(ticket(), agentId = "agent-2"))
        // An expiry equal to now is refused, because verify needs now to be strictly before
        // expiresAt.
        assertEquals("ticket has expired", refusal(ticket(expiresAt = "2026-12-24T10:00:00Z")))
        val (payload, sig) = ticket().split('.')
        val forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
            String(Base64.getUrlDecoder().decode(payload)).replace("\"J1\"", "\"J2\"").toByteArray())
        // The payload is changed to J2 under the old signature, and J2 is passed as the job, so
        // only the signature check can refuse it.
        assertEquals("signature does not match", refusal("$forged.$sig", jobId = "J2"))
        // With no dot, the split gives one part.
        assertEquals("ticket is not signed", refusal(payload))
    }

    @Test fun checksTheDownloadedFileAgainstTheTicket() {
        val pdf = Files.createTempFile("t", ".pdf").toFile().apply { writeText("abc") }
        val sha = MessageDigest.getInstance("SHA-256").digest("abc".toByteArray()).joinToString("") { "%02x".format(it) }
        // The upper-case hash is accepted because the comparison ignores case. A size of 3 matches
        // the three bytes of "abc".
        TicketVerifier.verifyAsset(pdf, TicketAsset(sha.uppercase(), 1, 3))
        // A size of 4 fails on length before any hashing.
        assertThrows(TicketException::class.java) { TicketVerifier.verifyAsset(pdf, TicketAsset(sha, 1, 4)) }
        // Same length but different bytes, so only the hash check can catch it.
        pdf.writeText("abd")
        assertThrows(TicketException::class.java) { TicketVerifier.verifyAsset(pdf, TicketAsset(sha, 1, 3)) }
    }
}
