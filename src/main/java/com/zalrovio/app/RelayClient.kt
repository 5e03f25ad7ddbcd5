package com.zalrovio.app

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket

/**
 * Cliente TCP del relay AESO, directo o a través del proxy SOCKS de Tor.
 * Registra este nodo con su id y envía mensajes como líneas JSON.
 */
class RelayClient {
    /**
     * Volatile, so send, close and isConnected on other threads see the latest connection.
     */
    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var writer: PrintWriter? = null

    @Volatile
    private var reader: BufferedReader? = null

    val isConnected: Boolean
        get() = socket?.let { !it.isClosed && it.isConnected } ?: false

    fun connect(host: String, port: Int, myId: String, socksPort: Int? = null): BufferedReader {
        val socket = if (socksPort != null) {
            val proxy = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", socksPort))
            Socket(proxy).apply {
                // Left unresolved, so the SOCKS proxy resolves the host name instead of local DNS.
                val addr = InetSocketAddress.createUnresolved(host, port)
                connect(addr, 30000)
            }
        } else {
            Socket().apply {
                connect(InetSocketAddress(host, port), 15000)
            }
        }
        // Un socket de larga duración no lleva timeout de lectura.
        socket.soTimeout = 0

        // Autoflush sends each println out immediately as one JSON line.
        val writer = PrintWriter(socket.getOutputStream(), true)
        val reader = BufferedReader(InputStreamReader(socket.getInputStream()))

        writer.println("""{"t":"register","id":"$myId"}""")

        // These are set only after registering, so a connect that throws leaves them unchanged.
        this.socket = socket
        this.writer = writer
        this.reader = reader
        return reader
    }

    /**
     * Silently drops the message before connect or after close.
     */
    fun send(json: String) {
        writer?.println(json)
    }

    /**
     * Errors from close are ignored; the fields are always cleared.
     */
    fun close() {
        try {
            socket?.close()
        } catch (e: Exception) {
        }
        socket = null
        writer = null
        reader = null
    }
}
