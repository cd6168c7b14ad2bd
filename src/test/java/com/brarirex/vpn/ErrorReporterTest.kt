/*
 * Checks the reporter against a ReportServer on port 8790 that appends the bodies it receives to a
 * temp file. It reads the queue file directly. drain waits for the reporter's single worker by
 * queueing a unique marker and polling for it, because report and flushAsync run on that worker in
 * submission order.
 */
package com.brarirex.vpn

import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorReporterTest {
    private val host = Host()
    private val received = Files.createTempFile("reports", ".jsonl")
    private val server = ReportServer.start(8790, received)
    private val queue = File(app().filesDir, "reports.jsonl")

    private fun queued() = if (queue.exists()) queue.readLines() else emptyList()

    /** Waits until the reporter's worker has run everything queued before this call. */
    private fun drain() {
        val marker = "marker-${System.nanoTime()}"
        ErrorReporter.report("probe", marker)
        waitFor(what = "reporter worker") { queued().any { marker in it } }
    }

    @After
    fun tearDown() {
        host.stop()
        server.stop(0)
    }

    @Test
    fun failuresAndCrashesQueueScrubbedAndFlushThroughTheTunnel() {
        saveNode()
        host.consent(false)
        host.start()
        // With consent refused, the start fails, and the failure queues a connect_fail report.
        waitFor(what = "failure message") { VpnBoxService.lastMessage == "连接失败：android: missing VPN permission" }
        assertEquals(VpnBoxService.Companion.State.STOPPED, VpnBoxService.state)
        waitFor(what = "start report") { queued().any { "\"connect_fail\"" in it } }
        val session = ErrorReporter.secrets
        // Written on this thread, so the queue can be read straight away.
        ErrorReporter.enqueueNow("crash", "uncaught: " + (session + listOf(UUID1, PBK, SID)).joinToString(" "))
        val reports = queued()
        assertTrue(reports.any { "\"crash\"" in it && "<redacted>" in it })
        // Each secret is used as the assertion message, so a failure names the secret that leaked.
        for (secret in session + listOf(UUID1, PBK, SID)) assertFalse(secret, reports.any { secret in it })

        host.consent(true)
        host.start()
        host.awaitTunnel()
        ErrorReporter.flushAsync()
        // The flush and then the marker run on the same worker, so once the marker is queued the
        // flush has finished.
        drain()
        val delivered = received.toFile().readLines()
        assertTrue(delivered.any { "\"crash\"" in it } && delivered.any { "start failed" in it })
        // Reports that were delivered have left the queue.
        assertFalse(queued().any { "\"crash\"" in it || "start failed" in it })

        // With the server stopped, the POST gets no 2xx answer, so the report must stay queued.
        server.stop(0)
        ErrorReporter.enqueueNow("crash", "refused")
        ErrorReporter.flushAsync()
        drain()
        assertTrue(queued().any { "refused" in it })
    }

    @Test
    fun nothingIsQueuedWithReportingOff() {
        Prefs.setReporting(app(), false)
        ErrorReporter.enqueueNow("crash", "x")
        ErrorReporter.report("connect_fail", "y")
        Prefs.setReporting(app(), true)
        drain()
        // Only drain's marker is queued: while reporting was off, neither the synchronous path nor
        // the worker path added anything.
        assertEquals(1, queued().size)
    }
}
