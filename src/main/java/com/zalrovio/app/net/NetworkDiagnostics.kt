package com.zalrovio.app.net

import com.zalrovio.app.log.AppLog
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import kotlin.random.Random

/**
 * Diagnóstico de conectividad.
 *
 * Sonda UDP/53 contra resolvers públicos (Cloudflare, Google) — NO resuelve el
 * host del servidor — y, fuera del modo Tor, resolución del host del relay.
 */
object NetworkDiagnostics {
    private const val TAG = "AesChatNet"

    // Resolvers públicos probados en orden; si alguno responde, hay salida UDP/53.
    // Ajuste "aeso.diag.resolvers" (lista separada por comas) para apuntarlos a otro sitio.
    private val PUBLIC_RESOLVERS
        get() = System.getProperty("aeso.diag.resolvers", "1.1.1.1,8.8.8.8").split(",").map { it.trim() }

    data class Result(
        val udpReachable: Boolean,
        val udpLatencyMs: Long?,
        val udpResolver: String?,
        val dnsResolvedIp: String?, // null si no se resolvió (o si se omitió)
        val dnsLatencyMs: Long?,    // null junto con dnsResolvedIp
    ) {
        /** Resumen en una línea. */
        fun summary(): String = buildString {
            append(
                if (udpReachable) "UDP ok (${udpLatencyMs}ms via $udpResolver)"
                else "Sin salida UDP/DNS"
            )
            if (dnsResolvedIp != null) append(" · DNS relay: $dnsResolvedIp (${dnsLatencyMs}ms)")
        }
    }

    /**
     * Ejecuta el diagnóstico. Bloqueante: debe correrse en un hilo de IO.
     * La resolución del relay se omite en modo Tor.
     * Registra el resultado en [AppLog].
     */
    fun diagnose(host: String, needsTor: Boolean, timeoutMs: Int = 2000): Result {
        // 1) Sonda UDP/53 — ¿hay salida UDP? No resuelve [host]; prueba los resolvers públicos.
        var udpMs: Long? = null
        var udpVia: String? = null
        for (resolver in PUBLIC_RESOLVERS) {
            udpMs = probeUdpDns(resolver, timeoutMs)
            // The first resolver that answers wins. The next one is tried only after a timeout or
            // error, so the worst case is about twice timeoutMs.
            if (udpMs != null) { udpVia = resolver; break }
        }
        // 2) Resolución real del relay (solo modo no-Tor).
        val (dnsIp, dnsMs) = if (!needsTor) resolveHost(host) else (null to null)
        val result = Result(
            udpReachable = udpMs != null, udpLatencyMs = udpMs, udpResolver = udpVia,
            dnsResolvedIp = dnsIp, dnsLatencyMs = dnsMs
        )
        AppLog.i(TAG, "Diagnostico de red ($host, tor=$needsTor): ${result.summary()}")
        return result
    }

    // ---- Sonda UDP/DNS ----

    /** Manda una query A-record a [resolver]:53; devuelve la latencia, o null si no hay respuesta en [timeoutMs]. */
    private fun probeUdpDns(resolver: String, timeoutMs: Int): Long? {
        val t0 = System.nanoTime()
        return try {
            DatagramSocket().use { sock ->
                sock.soTimeout = timeoutMs
                val query = buildDnsQuery("example.com")
                sock.send(DatagramPacket(query, query.size, InetAddress.getByName(resolver), 53))
                // Any reply counts as reachable; its content is not checked. A timeout throws
                // SocketTimeoutException, an IOException, which yields null.
                sock.receive(DatagramPacket(ByteArray(512), 512))
            }
            (System.nanoTime() - t0) / 1_000_000
        } catch (_: IOException) {
            null
        }
    }

    // ---- Resolución estándar (getByName, DNS del sistema) ----

    /** getByName contra el host real del relay; devuelve (ip, latencia). (null, null) si falla. */
    private fun resolveHost(host: String): Pair<String?, Long?> {
        val t0 = System.nanoTime()
        return try {
            val addr = InetAddress.getByName(host)
            addr.hostAddress to ((System.nanoTime() - t0) / 1_000_000)
        } catch (_: IOException) {
            null to null
        }
    }

    // ---- Construcción manual de query DNS ----

    /** Query estándar: ID aleatorio, RD=1, 1 question A IN. */
    private fun buildDnsQuery(domain: String): ByteArray {
        val buf = ByteBuffer.allocate(512)
        // The upper bound is excluded, so IDs run 0..65534; values above 32767 become negative
        // shorts but keep the same 16 bits on the wire.
        buf.putShort(Random.nextInt(0, 65535).toShort()) // ID
        // 0x0100 sets only the RD bit, asking the resolver to recurse.
        buf.putShort(0x0100.toShort())                     // flags: RD=1
        buf.putShort(1.toShort())                         // QDCOUNT
        buf.putShort(0.toShort())                         // ANCOUNT
        buf.putShort(0.toShort())                         // NSCOUNT
        buf.putShort(0.toShort())                         // ARCOUNT
        for (label in domain.split(".")) {
            // Each label goes out as a length byte followed by its ASCII bytes.
            buf.put(label.length.toByte())
            buf.put(label.toByteArray(Charsets.US_ASCII))
        }
        buf.put(0.toByte()) // terminador
        buf.putShort(1.toShort()) // QTYPE A
        buf.putShort(1.toShort()) // QCLASS IN
        // Trims the 512-byte buffer to what was written. For "example.com" that is 12 header
        // bytes, 13 name bytes (1+7+1+3+1) and 4 for type and class, so 29 bytes.
        return buf.array().copyOf(buf.position())
    }

}
