/*
 * Polls a local clash connections API over a raw HTTP socket, folds each newly seen connection
 * into a bounded, recency-ordered table of host and route pairs, and uses that table for a
 * reachability self-test. poll fetches and feeds add; check opens a background connection and
 * polls until the host shows up. The seen and ids state is touched under the object's monitor in
 * add, list and clear.
 */
package com.brarirex.vpn

import java.net.InetSocketAddress
import java.net.Socket
import org.json.JSONObject

/** clash 连接 API:记录真实路由 + 连通性自测。 */
object RouteLog {
    /**
     * Cap on distinct host|via entries; add evicts the oldest beyond it.
     */
    private const val MAX = 300
    private val seen = LinkedHashMap<String, Route>()   // host|via -> route(插入序=最近靠后)
    /**
     * Ids from the latest response, so a long-lived connection is counted once rather than on
     * every poll.
     */
    private val ids = HashSet<String>()                 // 已见到过的连接 id

    data class Route(val host: String, val via: String, var count: Int, var lastSeen: Long)

    /** 把路由名译成「VPN / 直连」。 */
    fun viaName(chain: String?): String = when (chain) {
        "proxy" -> "VPN"
        "direct" -> "直连"
        // Unknown chain names pass through unchanged.
        null, "" -> "?"
        else -> chain
    }

    /** 从 clash api /connections 响应体解析,合并进缓冲(按 id 去重)。 */
    @Synchronized
    fun add(json: String, now: Long = System.currentTimeMillis()) {
        val conns = JSONObject(json).optJSONArray("connections") ?: return
        val cur = HashSet<String>()
        for (i in 0 until conns.length()) {
            val conn = conns.getJSONObject(i)
            val id = conn.optString("id")
            cur.add(id)
            // add returns false for an id already tracked, so only newly appeared connections are
            // counted.
            if (!ids.add(id)) continue
            val m = conn.optJSONObject("metadata")
            // Falls back to destinationIP; with neither, the connection is skipped but its id
            // stays tracked.
            val host = m?.optString("host").orEmpty().ifEmpty { m?.optString("destinationIP").orEmpty() }
            if (host.isEmpty()) continue
            val via = viaName(conn.optJSONArray("chains")?.optString(0))
            val key = "$host|$via"
            // Removing then reinserting moves the key to the end; e.g. a repeat hit bumps count 3
            // to 4 and makes it newest.
            val r = seen.remove(key) ?: Route(host, via, 0, now)
            r.count += 1
            r.lastSeen = now
            seen[key] = r // 移到末尾 = 最近
        }
        // Ids absent from this response are forgotten, bounding the set by currently open
        // connections.
        ids.retainAll(cur) // 释放已断开的 id
        // Evicts from the head, the least recently seen, until 300 remain.
        while (seen.size > MAX) seen.remove(seen.keys.first())
    }

    /**
     * Returns copies, newest first, so later count or lastSeen updates don't reach callers.
     */
    @Synchronized
    fun list(): List<Route> = seen.values.reversed().map { it.copy() } // 最近在前

    @Synchronized
    fun clear() {
        seen.clear()
        ids.clear()
    }

    /** 抓一次 /connections 并合并:成功返回 true,失败静默返回 false。 */
    fun poll(): Boolean {
        val port = VpnBoxService.clashPort
        // Port 0 means no API port is set, so nothing is fetched.
        if (port == 0) return false
        return try {
            add(fetch(port, VpnBoxService.clashSecret))
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 连通性自测:在后台向该域名 :443 发起一次连接,再轮询连接 API,
     * 返回记录到的该域名的路由(VPN/直连);超时测不出则返回 null。
     */
    fun check(host: String): String? {
        val h = host.trim().removePrefix("https://").removePrefix("http://")
            .substringBefore('/').substringBefore(':').lowercase()
        if (h.isEmpty()) return null
        // 后台连一次该域名,让连接出现在 /connections 里
        val thread = Thread {
            try {
                Socket().use { s ->
                    s.connect(InetSocketAddress(h, 443), 6000)
                    // Holds the socket open so the connection is still listed when polled.
                    Thread.sleep(1500L)
                }
            } catch (_: Throwable) {
            }
        }
        thread.isDaemon = true
        thread.start()
        // The 7 s budget covers the 6 s connect timeout; polling runs every 400 ms.
        val deadline = System.currentTimeMillis() + 7000
        var res: String? = null
        while (res == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(400)
            poll()
            res = list().firstOrNull { it.host == h || it.host.endsWith(".$h") || h.endsWith(".${it.host}") }?.via
        }
        thread.interrupt()
        return res
    }

    /** 拉一次 clash api /connections。 */
    private fun fetch(port: Int, secret: String): String =
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", port), 1500)
            s.soTimeout = 3000
            // Connection: close makes the server end the stream, so readBytes returns.
            s.getOutputStream().write(
                ("GET /connections HTTP/1.1\r\nHost: 127.0.0.1\r\nAuthorization: Bearer $secret\r\nConnection: close\r\n\r\n").toByteArray(),
            )
            val raw = String(s.getInputStream().readBytes(), Charsets.UTF_8)
            val sep = raw.indexOf("\r\n\r\n")
            // Any non-200 status throws with the status line, which poll turns into false.
            if (!raw.startsWith("HTTP/1.1 200") || sep < 0) throw java.io.IOException("connections API: ${raw.lineSequence().firstOrNull()}")
            val body = raw.substring(sep + 4)
            // Keeps only the span from the first to the last brace, dropping any framing text
            // around the JSON object.
            val a = body.indexOf('{')
            val b = body.lastIndexOf('}')
            if (a < 0 || b < a) throw java.io.IOException("connections API: no JSON")
            body.substring(a, b + 1)
        }
}
