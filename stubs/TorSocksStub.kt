// Stand-in for Tor's SOCKS port, since Tor itself cannot run here: a SOCKS5 server on 127.0.0.1 (no-auth,
// CONNECT by domain name) that sends every *.onion destination to 127.0.0.1:relayPort and refuses anything else.
package com.zalrovio.stubs

import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class TorSocksStub(private val relayPort: Int, private val requestedPort: Int = 0) {
    private lateinit var server: ServerSocket
    private val sockets = CopyOnWriteArrayList<Socket>()

    val port: Int get() = server.localPort

    fun start(): TorSocksStub {
        server = ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "tor-socks-stub-accept") {
            while (true) {
                val s = try { server.accept() } catch (_: IOException) { break }
                sockets += s
                thread(isDaemon = true, name = "tor-socks-stub-conn") { serve(s) }
            }
        }
        return this
    }

    fun close() {
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
    }

    private fun serve(client: Socket) {
        val upstream = try { handshake(client) } catch (_: IOException) { null }
        if (upstream == null) { client.close(); sockets -= client; return }
        thread(isDaemon = true, name = "tor-socks-stub-pump") { pump(upstream, client) }
        pump(client, upstream)
    }

    /** RFC 1928 greeting and request, as java.net.SocksSocketImpl sends them; null once a failure is replied. */
    private fun handshake(client: Socket): Socket? {
        val inp = DataInputStream(client.getInputStream())
        val out = client.getOutputStream()
        fun reply(code: Int) = out.write(byteArrayOf(5, code.toByte(), 0, 1, 0, 0, 0, 0, 0, 0))
        if (inp.readUnsignedByte() != 5) return null // Java never falls back to SOCKS4 for unresolved names
        val methods = ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }
        if (0.toByte() !in methods) { out.write(byteArrayOf(5, 0xFF.toByte())); return null }
        out.write(byteArrayOf(5, 0)) // no authentication
        val (ver, cmd, _, atyp) = ByteArray(4).also { inp.readFully(it) }
        val host = when (atyp.toInt()) {
            3 -> String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) }, Charsets.ISO_8859_1)
            1 -> { inp.readFully(ByteArray(4)); null }
            4 -> { inp.readFully(ByteArray(16)); null }
            else -> { reply(8); return null } // address type not supported
        }
        inp.readUnsignedShort() // the requested port: every onion service here is the relay
        if (ver.toInt() != 5 || cmd.toInt() != 1) { reply(7); return null } // command not supported
        if (host == null || !host.endsWith(".onion")) { reply(4); return null } // host unreachable
        val upstream = try { Socket(InetAddress.getByName("127.0.0.1"), relayPort) } catch (_: IOException) {
            reply(5); return null // connection refused
        }
        sockets += upstream
        reply(0)
        return upstream
    }

    private fun pump(from: Socket, to: Socket) {
        try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: IOException) {}
        finally { runCatching { from.close() }; runCatching { to.close() }; sockets -= from; sockets -= to }
    }
}
