package com.zalrovio.app

import androidx.compose.ui.test.hasText
import com.zalrovio.app.log.AppLog
import com.zalrovio.stubs.RelayStub
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RelayTest : AppTest() {
    private fun RelayStub.sawFrom(id: String, t: String) = lines(t).count { t != "register" || it.optString("id") == id }

    /** Connects to the stored address, rejoins saved groups, follows a new address, [connect] reconnects. */
    @Test fun connectsRejoinsAndFollowsANewAddress() {
        host.securePrefs().edit().putString("joined_groups", """[{"id":"g-old","name":"#old"}]""").commit()
        val app = launchAs()
        until { host.relay.sawFrom(app._myId, "join_group") == 1 }
        val other = RelayStub().start()
        try {
            submit("127.0.0.1:${host.relay.port}", "127.0.0.1:${other.port}")
            assertEquals("127.0.0.1:${other.port}", host.securePrefs().getString("server_address", null))
            until { other.sawFrom(app._myId, "register") == 1 && other.sawFrom(app._myId, "join_group") == 1 }
            waitText("relay: connected")
            click("[connect]")
            until { other.sawFrom(app._myId, "register") == 2 }
            waitText("relay: connected")
            assertEquals(1, host.relay.sawFrom(app._myId, "register"))
        } finally {
            other.close()
        }
    }

    /** After a lost connection the diagnostics summary shows on the list and chat screens. */
    @Test fun lostConnectionShowsDiagnostics() {
        val app = launchAs()
        host.relay.close()
        waitText("relay: offline")
        waitText("diag: Sin salida UDP/DNS")
        app.openConversation("bob")
        node("diag: ").assertExists()
    }

    /** Tor's status shows; a .onion address connects through Tor's SOCKS port and chats (plain, with no key: no lock). */
    @Test fun onionAddressConnectsThroughTor() {
        val app = launchAs()
        waitText("tor: OFF")
        host.torOn()
        waitText("tor: ON")
        submit("127.0.0.1:${host.relay.port}", "relayhiddenservice.onion:8765")
        until { host.relay.sawFrom(app._myId, "register") == 2 && AppLog.entries.any { "relayhiddenservice.onion:8765 (via Tor)" in it } }
        peer().use { bob ->
            submit("add a contact by id", bob.id)
            bob.await { it.optString("kind") == "contact_announce" }
            submit("message", "over tor")
            assertEquals("over tor", bob.await { it.has("text") }.getString("text"))
            bob.send("t" to "msg", "from" to bob.id, "to" to app._myId, "text" to "back over tor")
            waitText("back over tor")
            assertFalse(app.getOrCreateConversation(bob.id).any { it.encrypted })
            assertEquals(0, compose.onAllNodes(hasText(LOCK, substring = true)).fetchSemanticsNodes().size)
        }
    }

    /** dmesg lists the log; cp copies it with a toast, clr clears, back returns. */
    @Test fun logScreenCopiesClearsAndGoesBack() {
        val app = launchAs()
        click("[log]")
        waitText("Conectado al relay")
        click("[cp]")
        assertEquals("Log copied", ShadowToast.getTextOfLatestToast())
        assertTrue("Conectado al relay" in clipboard())
        click("[clr]")
        waitText("No entries yet.")
        click("[back]")
        assertEquals(Screen.List, app._screen)
    }

    /** A line that is not JSON is logged by its size only, never its text. */
    @Test fun invalidIncomingLineIsLoggedBySizeOnly() {
        ServerSocket(0).use { server ->
            host.securePrefs().edit().putString("server_address", "127.0.0.1:${server.localPort}").commit()
            launchAs()
            server.accept().use { conn ->
                conn.getOutputStream().write("{\"t\":\"msg\",\"text\":\"secret-pass\"\n".toByteArray())
                until { AppLog.entries.any { "Mensaje entrante invalido (31 chars)" in it } }
                assertFalse(AppLog.entries.any { "secret-pass" in it })
            }
        }
    }

    /** RelayClient drops a send made before it connects. */
    @Test fun sendBeforeConnectIsDropped() {
        val client = RelayClient()
        client.send("{\"t\":\"list_groups\"}")
        assertFalse(client.isConnected)
    }
}
