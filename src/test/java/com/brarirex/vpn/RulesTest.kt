/*
 * Calls the helpers directly with fixed inputs: Scrubber's redaction, size cap, tail budget and
 * log classification; RouteLog's deduplication and cap; ProfileStore's decoding, selection
 * fallback and upsert; and AppLog's file size bound.
 */
package com.brarirex.vpn

import java.io.File
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the jobs: scrubbing and classifying, the route buffer, the node store, the app log. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun scrubRedactsSecretsAddressesAndHostsAndCapsBytes() {
        // Expected result: the two-letter listed secret is left as is while sekret99 is redacted.
        // The hostname, both addresses, the UUID and the key are masked. The time stays untouched,
        // and so does the value after pw=.
        val s = Scrubber.scrub(
            "pw=hunter22 ab connection to api.example.com from 10.1.2.3 and 2001:db8:1:2::9 at 12:34:56 $UUID1 $PBK sekret99",
            listOf("sekret99", "ab"),
        )
        assertEquals("pw=hunter22 ab connection to <host> from 10.1.x.x and 2001:db8::x at 12:34:56 <uuid> <key> <redacted>", s)
        // A password= key has its value redacted even without a secrets list.
        assertEquals("password=<redacted>", Scrubber.scrub("password=hunter22"))
        // Each 中 is three UTF-8 bytes, so 2000 of them make 6000 bytes. The result is cut to 4095
        // bytes, which is 1365 whole characters, so no character is split.
        assertEquals(4095, Scrubber.scrub("中".repeat(2000)).toByteArray().size)
    }

    @Test
    fun attachTailKeepsTheNewestLinesWithinTheBudget() {
        // With no lines, the detail comes back unchanged, with no header.
        assertEquals("d", Scrubber.attachTail("d", emptyList()))
        val lines = (1..400).map { "line $it " + "x".repeat(30) }
        val out = Scrubber.attachTail("detail", lines, listOf("line 400"))
        assertTrue(out.startsWith("detail" + Scrubber.TAIL_HEADER))
        // The newest line is kept, with its listed secret redacted.
        assertTrue(out.endsWith("<redacted> " + "x".repeat(30)))
        assertTrue(out.toByteArray().size <= Scrubber.MAX_REPORT_DETAIL_BYTES)
        val kept = out.substringAfter(Scrubber.TAIL_HEADER).lines()
        assertEquals("line ${401 - kept.size} " + "x".repeat(30), kept.first())
    }

    @Test
    fun classifyMapsCoreLogLines() {
        val cases = mapOf(
            "FATAL panic: runtime error reality" to "crash",
            "ERROR reality verification failed" to "reality_handshake_fail",
            "ERROR initialize rule-set[geosite-cn]: decode" to "ruleset_load_fail",
            "ERROR dns: exchange failed for x.com" to "routing_fail",
            "ERROR outbound/vless[proxy]: dial tcp: connection refused" to "connect_fail",
            "ERROR process DNS packet: unexpected EOF" to null,
            "INFO inbound connection" to null,
            "WARN something else" to null,
        )
        // The line doubles as the assertion message, so a failure names its case.
        for ((line, category) in cases) assertEquals(line, category, Scrubber.classify(line))
    }

    @Test
    fun routeBufferCountsEachConnectionOnceNewestFirst() {
        RouteLog.clear()
        fun conn(id: String, host: String, chain: String) = JSONObject().put("id", id)
            .put("metadata", JSONObject().put("host", host)).put("chains", JSONArray().put(chain))
        fun poll(vararg c: JSONObject) = RouteLog.add(JSONObject().put("connections", JSONArray(c.toList())).toString())
        // The same ids polled twice are counted once each, and the newest host is listed first.
        poll(conn("1", "a.com", "proxy"), conn("2", "b.cn", "direct"))
        poll(conn("1", "a.com", "proxy"), conn("2", "b.cn", "direct"))
        assertEquals(listOf("b.cn|直连|1", "a.com|VPN|1"), RouteLog.list().map { "${it.host}|${it.via}|${it.count}" })
        // A new id for a known host raises that host's count. An empty host is skipped. A block
        // chain is shown under its own name.
        poll(conn("3", "a.com", "proxy"), conn("4", "", "proxy"), conn("5", "c.io", "block"))
        assertEquals(listOf("c.io|block|1", "a.com|VPN|2", "b.cn|直连|1"), RouteLog.list().map { "${it.host}|${it.via}|${it.count}" })
        // 305 new hosts with an empty chain overflow the 300-entry cap. The newest host comes
        // first, and an empty chain is shown as ?.
        poll(*(1..305).map { conn("n$it", "h$it.com", "") }.toTypedArray())
        assertEquals(300, RouteLog.list().size)
        assertEquals("h305.com|?", RouteLog.list().first().let { "${it.host}|${it.via}" })
        RouteLog.clear()
    }

    @Test
    fun nodeStoreSkipsBrokenEntriesAndFallsBackToFirst() {
        assertTrue(ProfileStore.decode("[not json").isEmpty())
        val good = StoredProfile("id1", ConfigGen.parseAny(link()))
        // Adds an entry with an empty id, one whose profile is a string instead of an object, and
        // a bare string. decode drops all three.
        val stored = JSONArray(ProfileStore.encode(listOf(good)))
            .put(JSONObject().put("id", "").put("profile", good.profile.toJson()))
            .put(JSONObject().put("id", "id3").put("profile", "{}"))
            .put("text")
        assertEquals(listOf(good), ProfileStore.decode(stored.toString()))
        // An unknown selected id falls back to the first node. An empty list gives null.
        assertEquals(good, ProfileStore.resolveSelected(listOf(good), "gone"))
        assertNull(ProfileStore.resolveSelected(emptyList(), null))
        // Upsert treats a copy with a new name and an empty short id as the same node. It keeps
        // id1 and ignores the offered id9.
        val (list, id) = ProfileStore.upsert(listOf(good), good.profile.copy(name = "新", shortId = ""), "id9")
        assertEquals("id1" to listOf("新"), id to list.map { it.label })
    }

    @Test
    fun appLogIsBoundedAndTailsTheLastLines() {
        val dir = Files.createTempDirectory("log").toFile()
        AppLog.init(dir)
        // 2700 lines of over 100 characters each, so at least 270,000 bytes are written. The file
        // must still end up between 128,000 bytes and 256,000 bytes plus one line.
        repeat(2700) { AppLog.i("event $it " + "x".repeat(90)) }
        assertTrue(File(dir, "app.log").length() in 128_000L..256_000L + 200)
        // Each line's first two space-separated fields are dropped before the event text is read.
        assertEquals(listOf("event 2698", "event 2699"), AppLog.tail(2).map { it.substringAfter(' ').substringAfter(' ').substringBefore(" x") })
        // Points AppLog back at the app's files directory, so later tests log there.
        AppLog.init(app().filesDir)
    }
}
