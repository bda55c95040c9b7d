/*
 * Checks a job ticket before anything is fetched: the ticket text is the base64url JSON of the
 * ticket, a dot, and the base64url SHA256withECDSA signature of those JSON bytes, made with the
 * shop's key whose public half (base64 X.509) came with pairing. The ticket must also name this
 * job, attempt and agent, and not have expired. verifyAsset then checks the downloaded file.
 */
package com.veldavio.agent.core

import java.io.File
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Base64
import org.json.JSONObject

class TicketVerifier(
    ticketPublicKey: String,
    private val clock: () -> Instant = { Instant.now() },
) {
    private val key = KeyFactory.getInstance("EC").generatePublic(
        X509EncodedKeySpec(Base64.getMimeDecoder().decode(
            ticketPublicKey.lines().filterNot { it.startsWith("-----") }.joinToString(""))),
    )

    fun verify(ticket: String, jobId: String, attemptId: String, agentId: String): JobTicket {
        val parts = ticket.split('.')
        if (parts.size != 2) throw TicketException("ticket is not signed")
        val payload: ByteArray
        val signed = try {
            payload = Base64.getUrlDecoder().decode(parts[0])
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(payload)
                verify(Base64.getUrlDecoder().decode(parts[1]))
            }
        } catch (e: Exception) {
            throw TicketException("ticket cannot be read: ${e.message}")
        }
        if (!signed) throw TicketException("signature does not match")
        val t = try {
            JobTicket.parse(JSONObject(String(payload, Charsets.UTF_8)))
        } catch (e: Exception) {
            throw TicketException("ticket cannot be read: ${e.message}")
        }
        when {
            t.jobId != jobId -> throw TicketException("ticket is for another job")
            t.leaseId != attemptId -> throw TicketException("ticket is for another attempt")
            t.agentId != agentId -> throw TicketException("ticket is for another agent")
            !clock().isBefore(t.expiresAt) -> throw TicketException("ticket has expired")
        }
        return t
    }

    companion object {
        /** The downloaded file must have the ticket's size and SHA-256. */
        fun verifyAsset(pdf: File, asset: TicketAsset) {
            if (pdf.length() != asset.bytes) {
                throw TicketException("file is ${pdf.length()} bytes, ticket says ${asset.bytes}")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            pdf.inputStream().use { input ->
                val buf = ByteArray(16 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    digest.update(buf, 0, n)
                }
            }
            val hex = digest.digest().joinToString("") { "%02x".format(it) }
            if (!hex.equals(asset.sha256, ignoreCase = true)) {
                throw TicketException("file does not match the ticket's checksum")
            }
        }
    }
}
