/*
 * Drives the connect flow end to end under Robolectric, using the Host helper's consent, start and
 * deliver calls. The first test follows a tap through the consent request, the service start, the
 * generated core config and the status shown once probes end. It then stops the session both from
 * the button and from the notification action. The second test holds AppLog's monitor to freeze a
 * start, queues a stop behind it, and checks that the stopped session leaves no core listening.
 * The third test covers tapping connect with no node saved.
 */
package com.brarirex.vpn

import android.app.Activity
import android.widget.TextView
import io.nekohasekai.libbox.CommandServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private val host = Host()

    @After
    fun tearDown() = host.stop()

    @Test
    fun connectAsksConsentRunsToDegradedAndStopsFromButtonOrNotification() {
        saveNode()
        // Consent starts refused, so the tap must ask for it. It is granted before the activity
        // result is fed back.
        host.consent(false)
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toggle = a.findViewById<TextView>(R.id.toggle)
        toggle.performClick()
        val consent = shadowOf(a).nextStartedActivityForResult
        // Request code 1 identifies the consent request that MainActivity started.
        assertEquals(1, consent.requestCode)
        host.consent(true)
        shadowOf(a).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Only after RESULT_OK does the service receive ACTION_START.
        assertEquals(listOf(VpnBoxService.ACTION_START), host.deliver().map { it.action })

        // The foreground notification has exactly one action, with the same title as the connected
        // toggle.
        val n = shadowOf(host.service).lastForegroundNotification
        assertEquals("断开", n.actions.single().title)
        host.awaitTunnel()
        val c = JSONObject(CommandServer.lastConfig)
        val proxy = c.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("203.0.113.7", proxy.getString("server"))
        assertEquals(UUID1, proxy.getString("uuid"))
        val reality = proxy.getJSONObject("tls").getJSONObject("reality")
        assertEquals(listOf(PBK, SID), listOf(reality.getString("public_key"), reality.getString("short_id")))
        // The second inbound's port must match the port the reporter posts through.
        assertEquals(ErrorReporter.tunnelPort, c.getJSONArray("inbounds").getJSONObject(1).getInt("listen_port"))
        assertEquals("127.0.0.1:${VpnBoxService.clashPort}",
            c.getJSONObject("experimental").getJSONObject("clash_api").getString("external_controller"))

        val title = a.findViewById<TextView>(R.id.statusTitle)
        // Up to 45 s is allowed for the probes to end. The detail checked below is Diagnosis's
        // message for failed core and cn checks.
        waitFor(45_000, "异常 shown") { title.text.toString() == "异常" }
        assertEquals(VpnBoxService.Companion.State.DEGRADED, VpnBoxService.state)
        assertTrue(a.findViewById<TextView>(R.id.statusDetail).text.startsWith("本地网络不通或 VPN 通道未生效"))
        assertEquals("断开", toggle.text.toString())

        toggle.performClick()
        // The button only starts the service with ACTION_STOP, which is not delivered here. The
        // notification's stop is delivered through host and checked next.
        assertEquals(VpnBoxService.ACTION_STOP, shadowOf(app()).nextStartedService.action)
        n.actions.single().actionIntent.send()
        assertEquals(listOf(VpnBoxService.ACTION_STOP), host.deliver().map { it.action })
        waitFor(what = "未连接 shown") { title.text.toString() == "未连接" }
        assertEquals(VpnBoxService.Companion.State.STOPPED, VpnBoxService.state)
        assertEquals("连接", toggle.text.toString())
    }

    @Test
    fun stopDuringSetUpAlsoClosesTheCoreThatSetUpStarts() {
        saveNode()
        host.consent(true)
        val before = Thread.getAllStackTraces().keys
        val mx = java.lang.management.ManagementFactory.getThreadMXBean()
        // The thread called [name] waits for a lock that one of [owners] holds.
        fun parked(name: String, vararg owners: Thread) = Thread.getAllStackTraces().keys.any {
            // Comparing against before excludes threads left over from earlier tests.
            // getThreadInfo may return null for a thread that has ended, and such a thread counts
            // as not parked.
            it.name == name && it !in before && mx.getThreadInfo(it.id)?.lockOwnerId in owners.map { o -> o.id }
        }
        val me = Thread.currentThread()
        // Holding AppLog's lock parks the start at its first log line, before the core starts.
        synchronized(AppLog) {
            host.start()
            // The start thread is blocked on AppLog, whose monitor this test thread holds.
            waitFor(what = "start parked") { parked("vpn-start", me) }
            val start = Thread.getAllStackTraces().keys.single { it.name == "vpn-start" && it !in before }
            host.start(VpnBoxService.ACTION_STOP)
            // The stop thread may wait either on AppLog or on a lock the start thread holds, so
            // either owner counts.
            waitFor(what = "stop parked") { parked("vpn-stop", me, start) }
        }
        // Leaving the synchronized block lets the start go on and launch the core, even though a
        // stop was already requested.
        waitFor(what = "core started") { AppLog.tail(50).any { "内核已启动" in it } }
        val port = JSONObject(CommandServer.lastConfig).getJSONArray("inbounds").getJSONObject(1).getInt("listen_port")
        // A refused connection to the core's inbound port shows that the core this start launched
        // was closed as well.
        waitFor(what = "stopped with the core closed") {
            VpnBoxService.state == VpnBoxService.Companion.State.STOPPED &&
                runCatching { java.net.Socket("127.0.0.1", port).close() }.isFailure
        }
    }

    @Test
    fun connectWithoutNodeGoesToNodesTab() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.tabHome).performClick()
        a.findViewById<TextView>(R.id.toggle).performClick()
        assertEquals("尚未导入节点", ShadowToast.getTextOfLatestToast())
        assertEquals(android.view.View.VISIBLE, a.findViewById<android.view.View>(R.id.pageNodes).visibility)
        // With no node saved, no service is started; the toast and the switch to the nodes page
        // are the whole response.
        assertEquals(null, shadowOf(app()).nextStartedService)
    }
}
