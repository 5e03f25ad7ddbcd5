/*
 * Calls E2ECrypto, AppLog and NetworkDiagnostics directly, without going through the screens. Each
 * test pairs a good input with bad ones and expects null, a thrown failure or false for the bad
 * ones.
 */
package com.zalrovio.app

import com.zalrovio.app.crypto.E2ECrypto
import com.zalrovio.app.log.AppLog
import com.zalrovio.app.net.NetworkDiagnostics
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** The rules beneath the screens: codes, ciphers, canaries, the log's bound and the diagnostics. */
class RulesTest : AppTest() {
    // The app runs, so its identity is loaded and Compose applies the log's changes as it would.
    @Before fun start() { launch() }

    @Test fun codesWithAWrongPrefixOrFieldCountAreRefused() {
        val contact = E2ECrypto.encodeQrPayload("me", "al")
        // Leading spaces and a trailing newline around the code do not stop it from decoding.
        assertEquals("me", E2ECrypto.decodeQrPayload(" $contact\n")!!.dest)
        assertNull(E2ECrypto.decodeQrPayload(contact.replace("AESOQR1", "AESOQR2")))
        // One field more than expected makes the count wrong, and the code is refused.
        assertNull(E2ECrypto.decodeQrPayload("$contact|x"))
        val group = E2ECrypto.encodeGroupQrPayload("g", "#n", "pw")
        assertEquals(E2ECrypto.QrGroup("g", "#n", "pw"), E2ECrypto.decodeGroupQrPayload(group))
        // A contact code has the wrong prefix for a group.
        assertNull(E2ECrypto.decodeGroupQrPayload(contact))
        // Dropping the last field leaves a group code one field short.
        assertNull(E2ECrypto.decodeGroupQrPayload(group.substringBeforeLast('|')))
    }

    @Test fun aBadGroupFieldRefusesTheGroupWhileABadAliasIsEmpty() {
        // A lone Base64 character is not a whole byte, so it does not decode.
        assertNull(E2ECrypto.decodeGroupQrPayload("AESOGROUPQR1|g|A|cHc"))
        // The same lone character as above, this time in the last field, also refuses the whole
        // group.
        assertNull(E2ECrypto.decodeGroupQrPayload("AESOGROUPQR1|g|I24|A"))
        assertEquals(E2ECrypto.QrContact("me", "key", ""), E2ECrypto.decodeQrPayload("AESOQR1|me|key|A"))
    }

    @Test fun alteredCiphertextOrAnotherKeyDoesNotDecrypt() {
        val key = E2ECrypto.deriveGroupKey("pw", "g")
        val sealed = E2ECrypto.encryptGroupMessage(key, "secret")
        assertEquals("secret", E2ECrypto.decryptGroupMessage(key, sealed.ivBase64, sealed.cipherTextBase64))
        // The first character is swapped between 'A' and 'B', so the ciphertext always changes.
        val flipped = sealed.cipherTextBase64.let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }
        assertTrue(runCatching { E2ECrypto.decryptGroupMessage(key, sealed.ivBase64, flipped) }.isFailure)
        val other = E2ECrypto.deriveGroupKey("pw", "g2")
        assertTrue(runCatching { E2ECrypto.decryptGroupMessage(other, sealed.ivBase64, sealed.cipherTextBase64) }.isFailure)
        val peer = Peer(host.relay.port)
        val toPeer = E2ECrypto.encrypt(peer.publicKey, "hello")
        // A message encrypted with one Peer's public key fails to decrypt when another Peer's
        // public key is given.
        assertTrue(runCatching { E2ECrypto.decrypt(Peer(host.relay.port).publicKey, toPeer.ivBase64, toPeer.cipherTextBase64) }.isFailure)
    }

    @Test fun canaryFromAnotherKeyFailsAndABlankOnePasses() {
        val key = E2ECrypto.deriveGroupKey("right", "g")
        assertTrue(E2ECrypto.verifyGroupCanary(key, E2ECrypto.makeGroupCanary(key)))
        assertFalse(E2ECrypto.verifyGroupCanary(key, E2ECrypto.makeGroupCanary(E2ECrypto.deriveGroupKey("wrong", "g"))))
        assertFalse(E2ECrypto.verifyGroupCanary(key, "no-separator"))
        assertTrue(E2ECrypto.verifyGroupCanary(key, " "))
    }

    @Test fun logKeepsTheLast500Lines() {
        // The test waits for the connect entry, so the app's own start-up logging is in before the
        // count.
        until { AppLog.entries.any { "Conectado al relay" in it } }
        repeat(501) { AppLog.i("T", "line $it") }
        assertEquals(500, AppLog.entries.size)
        assertTrue(AppLog.entries.none { it.endsWith("T: line 0") } && AppLog.entries.any { it.endsWith("T: line 500") })
    }

    /** UDP is reachable against a local responder and not when none answers (never the public resolvers). */
    @Test fun diagnosticsProbeTheConfiguredResolvers() {
        assertFalse(NetworkDiagnostics.diagnose("localhost", needsTor = false, timeoutMs = 300).udpReachable)
        DatagramSocket(53, InetAddress.getByName("127.0.0.1")).use { responder ->
            thread {
                val query = DatagramPacket(ByteArray(512), 512)
                responder.receive(query)
                responder.send(DatagramPacket(query.data, query.length, query.socketAddress))
            }
            val result = NetworkDiagnostics.diagnose("localhost", needsTor = false)
            assertEquals(true to "127.0.0.1", result.udpReachable to result.udpResolver)
            assertTrue(result.summary().startsWith("UDP ok"))
            assertTrue(result.summary().contains("DNS relay: 127.0.0.1"))
        }
    }
}
