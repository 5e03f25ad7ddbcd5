// Stand-in for the relay server, which is not part of this repository: a small TCP relay on 127.0.0.1
// doing exactly what the relay protocol (relay-protocol.md beside this repo) says (one JSON object per line, UTF-8), state in memory.
package com.zalrovio.stubs

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class RelayStub(private val requestedPort: Int = 0) {
    private class Group(val name: String, val hasPassword: Boolean, val canary: String, val creator: String) {
        val members = LinkedHashSet<String>()
    }

    private class Conn(val socket: Socket) {
        @Volatile var id: String? = null
        private val out = socket.getOutputStream().bufferedWriter(Charsets.UTF_8)

        fun send(line: String) = synchronized(this) {
            try { out.write(line); out.write("\n"); out.flush() } catch (_: IOException) {}
        }
    }

    private val lock = Any()
    private val clients = HashMap<String, Conn>() // registered id -> its current connection
    private val groups = LinkedHashMap<String, Group>()
    private val conns = CopyOnWriteArrayList<Conn>()
    private lateinit var server: ServerSocket

    /** Every line the relay received, raw and in arrival order, unparseable ones included (for tests). */
    val received: List<String> get() = log
    private val log = CopyOnWriteArrayList<String>()

    val port: Int get() = server.localPort

    fun start(): RelayStub {
        server = ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true, name = "relay-stub-accept") {
            while (true) {
                val conn = Conn(try { server.accept() } catch (_: IOException) { break })
                conns += conn
                thread(isDaemon = true, name = "relay-stub-conn") { serve(conn) }
            }
        }
        return this
    }

    fun close() {
        runCatching { server.close() }
        conns.forEach { runCatching { it.socket.close() } }
    }

    private fun serve(c: Conn) {
        try {
            c.socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                log += line
                val obj = try { JSONObject(line) } catch (_: Exception) { null }
                if (obj != null) handle(c, obj, line)
            }
        } catch (_: IOException) {
        } finally {
            synchronized(lock) { c.id?.let { clients.remove(it, c) } }
            conns -= c
            runCatching { c.socket.close() }
        }
    }

    private fun handle(c: Conn, o: JSONObject, line: String) {
        val me = c.id
        val gid = o.optString("groupId")
        val outbox = ArrayList<Pair<Conn, String>>() // sent after the lock is released
        fun reply(r: JSONObject) { outbox += c to r.toString() }
        fun error(reason: String) = reply(JSONObject().put("t", "error").put("reason", reason))
        synchronized(lock) {
            val g = groups[gid]
            when (o.optString("t")) {
                "register" -> o.optString("id").takeIf { it.isNotEmpty() }?.let { id ->
                    me?.let { clients.remove(it, c) }
                    c.id = id
                    clients[id] = c // replaces any older connection of the same id
                }
                "msg" -> clients[o.optString("to")]?.let { outbox += it to line }
                "group_msg" -> g?.members?.filter { it != me }?.mapNotNull { clients[it] }
                    ?.forEach { outbox += it to line }
                "list_groups" -> reply(JSONObject().put("t", "groups_list").put("groups", JSONArray(
                    groups.filterValues { !it.hasPassword }.map { (id, grp) ->
                        JSONObject().put("id", id).put("name", grp.name)
                            .put("hasPassword", grp.hasPassword).put("members", grp.members.size)
                    })))
                "create_group" -> if (me != null) {
                    groups[gid] = Group(o.optString("name"), o.optBoolean("hasPassword"), o.optString("canary"), me)
                        .also { it.members += me }
                    reply(JSONObject().put("t", "group_created").put("groupId", gid))
                }
                "join_group" -> when {
                    g == null -> error("Group not found")
                    me != null -> {
                        g.members += me
                        reply(JSONObject().put("t", "group_joined").put("groupId", gid).put("canary", g.canary))
                    }
                }
                "list_group_members" -> reply(JSONObject().put("t", "group_members").put("groupId", gid)
                    .put("members", JSONArray(g?.members?.toList() ?: emptyList<String>())))
                "delete_group" -> when {
                    g == null -> error("Group not found")
                    me == null || g.creator != me -> error("Only the group's creator can delete it")
                    else -> {
                        groups.remove(gid)
                        val deleted = JSONObject().put("t", "group_deleted").put("groupId", gid).toString()
                        (g.members + me).mapNotNull { clients[it] }.forEach { outbox += it to deleted }
                    }
                }
                "leave_group" -> g?.members?.remove(me)
            }
        }
        outbox.forEach { (conn, l) -> conn.send(l) }
    }
}

/** Runs the relay stub alone on 127.0.0.1:args[0] (default 8765) until killed. */
fun main(args: Array<String>) {
    val relay = RelayStub(args.getOrNull(0)?.toInt() ?: 8765).start()
    println("RelayStub listening on 127.0.0.1:${relay.port}")
    Thread.currentThread().join()
}
