/*
 * Exercises MainActivity's tabs against a running session: node list actions, probe triggers, the
 * mode switch, the split-tunnel picker, the route list and host check, the log view, the live
 * speed and probe-age figures, and the reporting switch. Most tests start a session through
 * running() and then watch its effects. started() drains the intents the app started, without
 * delivering them. restartedConfig() delivers exactly one ACTION_RESTART through host. It then
 * waits for the core to load a different config, with the reporter port set again.
 */
package com.brarirex.vpn

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import io.nekohasekai.libbox.CommandServer
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val host = Host()

    @After
    fun tearDown() = host.stop()

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** A node saved and a session started (STARTING until its probes end). */
    private fun running() {
        // A default node is saved only if none exists, so tests that saved their own nodes keep
        // them.
        if (Prefs.profiles(app()).isEmpty()) saveNode()
        host.consent(true)
        host.start()
        host.awaitTunnel()
    }

    /**
     * Each call empties the started-service queue, so a later call sees only starts made after it.
     */
    private fun started(): List<String?> = generateSequence { shadowOf(app()).nextStartedService }.map { it.action }.toList()

    private fun restartedConfig(): JSONObject {
        val before = CommandServer.lastConfig
        assertEquals(listOf(VpnBoxService.ACTION_RESTART), host.deliver().map { it.action })
        // A nonzero tunnelPort shows that the restarted session's proxy is up again.
        waitFor(what = "new config") { CommandServer.lastConfig != before && ErrorReporter.tunnelPort != 0 }
        return JSONObject(CommandServer.lastConfig)
    }

    /**
     * The TUN inbound is the first inbound.
     */
    private fun tun(c: JSONObject) = c.getJSONArray("inbounds").getJSONObject(0)

    @Test
    fun nodesAreListedUsedAndDeleted() {
        saveNode("甲", "203.0.113.1")
        saveNode("乙", "203.0.113.2")
        running()
        val a = open()
        a.findViewById<View>(R.id.tabNodes).performClick()
        val list = a.findViewById<View>(R.id.nodeList)
        // The node in use shows its protocol and SNI on the line under its name.
        assertTrue(texts(list).containsAll(listOf("甲", "乙", "使用中 · REALITY/Vision · SNI www.apple.com")))
        // Switching to the other node restarts the running session.
        findText(list, "使用")!!.performClick()
        assertEquals("甲", Prefs.selected(a)?.label)
        assertEquals("节点：甲", a.findViewById<TextView>(R.id.nodeLine).text.toString())
        assertEquals(listOf(VpnBoxService.ACTION_RESTART), started())

        // Deleting asks for confirmation first. Nothing changes until the positive button is
        // clicked.
        findText(list, "删除")!!.performClick()
        val confirm = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("删除节点「甲」？", shadowOf(confirm).message.toString())
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("乙"), Prefs.profiles(a).map { it.label })
        // Deleting while another node remains restarts the session.
        assertEquals(listOf(VpnBoxService.ACTION_RESTART), started())

        findText(list, "删除")!!.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(Prefs.profiles(a).isEmpty())
        // Removing the last node stops the session instead, and the list shows only its
        // empty-state text.
        assertEquals(listOf(VpnBoxService.ACTION_STOP), started())
        assertEquals("尚未导入节点", texts(list).single())
    }

    @Test
    fun probeButtonAndNetworkChangeProbeAgain() {
        val a = open()
        a.findViewById<View>(R.id.probeBtn).performClick()
        // Without a session, the probe button only shows a toast.
        assertEquals("请先连接", ShadowToast.getTextOfLatestToast())
        running()
        // Waits for the first probes to finish before timing a manual probe.
        waitFor(45_000, "first probes") { VpnBoxService.state == VpnBoxService.Companion.State.DEGRADED }
        val first = VpnBoxService.lastProbeAt
        a.findViewById<View>(R.id.probeBtn).performClick()
        // The probe button sends ACTION_PROBE, which is delivered through host.
        assertEquals(listOf(VpnBoxService.ACTION_PROBE), host.deliver().map { it.action })
        waitFor(what = "re-probe") { VpnBoxService.lastProbeAt > first }

        val second = VpnBoxService.lastProbeAt
        val cm = app().getSystemService(ConnectivityManager::class.java)
        // Fires every registered network callback with a new network. The service must then probe
        // again.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        waitFor(what = "probe on network change") { VpnBoxService.lastProbeAt > second }
    }

    @Test
    fun globalModeIsSavedShownAndRestartsTheTunnel() {
        running()
        val a = open()
        val global = a.findViewById<TextView>(R.id.modeGlobal)
        global.performClick()
        assertEquals("global", Prefs.mode(a))
        assertEquals("全局", a.findViewById<TextView>(R.id.headerSub).text.toString())
        // The selected mode is shown in bold.
        assertEquals(Typeface.BOLD, global.typeface.style)
        assertEquals("已切换为全局", ShadowToast.getTextOfLatestToast())
        // The restarted config in global mode no longer mentions geosite-cn.
        assertFalse(restartedConfig().toString().contains("geosite-cn"))

        val toasts = ShadowToast.shownToastCount()
        // Tapping the mode that is already selected shows no toast and starts nothing.
        global.performClick()
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertTrue(started().isEmpty())
    }

    @Test
    fun splitTunnelAppsArePickedCountedAndExcluded() {
        val pm = shadowOf(app().packageManager)
        // Three launcher apps, which the picker is expected to list in this order.
        for ((pkg, label) in listOf("com.zed" to "Zed", "com.apple" to "apple", "com.bank" to "Bank")) {
            pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
                    nonLocalizedLabel = label
                })
        }
        // One app is bypassed before the session starts.
        Prefs.setBypassPackages(app(), setOf("com.zed"))
        running()
        val a = open()
        a.findViewById<View>(R.id.tabInfo).performClick()
        assertEquals("已选 1 个应用", a.findViewById<TextView>(R.id.appsCount).text.toString())

        fun pick(): AlertDialog {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            a.findViewById<View>(R.id.appsBtn).performClick()
            // Waits for a dialog other than the one that was latest before the tap.
            waitFor(what = "picker") { ShadowAlertDialog.getLatestAlertDialog().let { it != null && it != before } }
            return ShadowAlertDialog.getLatestAlertDialog()
        }
        var d = pick()
        assertEquals(listOf("Zed", "apple", "Bank"), shadowOf(d).items.map { it.toString() })
        // Confirming without changes starts nothing.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(started().isEmpty())

        d = pick()
        // Checks the third item, Bank, which adds it to the saved set.
        shadowOf(d).clickOnItem(2)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(setOf("com.zed", "com.bank"), Prefs.bypassPackages(a))
        assertEquals("已选 2 个应用", a.findViewById<TextView>(R.id.appsCount).text.toString())
        // The restart's TUN inbound excludes both packages.
        val excluded = tun(restartedConfig()).getJSONArray("exclude_package")
        assertEquals(setOf("com.zed", "com.bank"), (0 until excluded.length()).map { excluded.getString(it) }.toSet())
    }

    @Test
    fun routeTabListsConnectionsAndChecksAHost() {
        RouteLog.clear()
        val a = open()
        a.findViewById<View>(R.id.tabInfo).performClick()
        val input = a.findViewById<EditText>(R.id.checkInput)
        // An empty host is ignored, without a toast.
        a.findViewById<View>(R.id.checkBtn).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        input.setText("example.com")
        a.findViewById<View>(R.id.checkBtn).performClick()
        assertEquals("请先连接", ShadowToast.getTextOfLatestToast())

        running()
        val web = LocalWeb()
        try {
            // A request sent through the tunnel's proxy from another thread gives the route list a
            // connection to show.
            Thread { Probe.viaProxy(ErrorReporter.tunnelPort, ErrorReporter.tunnelUser, ErrorReporter.tunnelPass, web.hostPort, "/hold") }.start()
            val routes = a.findViewById<View>(R.id.routeList)
            waitFor(what = "route list") {
                // Advances the main looper each poll, so the activity's refresh runs.
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
                texts(routes).containsAll(listOf("VPN", "localhost"))
            }
            input.setText("localhost")
            a.findViewById<View>(R.id.checkBtn).performClick()
            val result = a.findViewById<TextView>(R.id.checkResult)
            // The check must report the same VPN route that the list showed for localhost.
            waitFor(what = "check result") { result.text.toString() == "localhost → VPN" }
        } finally {
            web.close()
        }
    }

    @Test
    fun logTabShowsScrubbedEventsAndCoreLogAndCopiesIt() {
        saveNode()
        // A session secret that the log view must scrub.
        ErrorReporter.secrets = listOf("tunnelpass0123456789abcdef")
        AppLog.i("事件：测试")
        // The core log holds the node's uuid, key and short id plus the session secret. All four
        // must be hidden.
        File(app().filesDir, "box.log").writeText("ERROR uuid $UUID1 key $PBK sid $SID pass tunnelpass0123456789abcdef\n")
        val a = open()
        a.findViewById<View>(R.id.tabLog).performClick()
        val shown = a.findViewById<TextView>(R.id.logText).text.toString()
        // In the core log, each secret is shown as <redacted>.
        assertTrue(shown.contains("事件：测试") && shown.contains("ERROR uuid <redacted> key <redacted>"))
        for (secret in listOf(UUID1, PBK, SID, "tunnelpass0123456789abcdef")) assertFalse(shown.contains(secret))
        a.findViewById<View>(R.id.logCopy).performClick()
        val clip = a.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text equals the shown text, except that its header counts 400 lines instead
        // of 300.
        assertEquals(shown.replace("最后 300 行", "最后 400 行"), clip)
        assertEquals("日志已复制", ShadowToast.getTextOfLatestToast())
        // Resets the shared static field so other tests are unaffected.
        ErrorReporter.secrets = emptyList()
    }

    /**
     * The shadowed TrafficStats lets the test set the per-UID byte counters.
     */
    @Test
    @Config(shadows = [CountingTrafficStats::class])
    fun statusFiguresTickWhileConnectedAndShowDashesStopped() {
        running()
        waitFor(what = "first probe") { VpnBoxService.lastProbeAt > 0 && VpnBoxService.lastProbe != null }
        val a = open()
        val looper = shadowOf(android.os.Looper.getMainLooper())
        val checks = a.findViewById<TextView>(R.id.checks)
        val down = a.findViewById<TextView>(R.id.speedDown)
        val age = checks.text.toString()
        assertTrue(age, age.startsWith("检测（"))
        // The counter is at zero for one refresh second and then jumps by 3 MiB, so the next tick
        // sees a 3 MiB difference.
        CountingTrafficStats.rx = 0
        looper.idleFor(Duration.ofSeconds(1))
        CountingTrafficStats.rx = 3 * 1024 * 1024
        // Lets more than a second of real time pass as well before the next looper second.
        Thread.sleep(1100)
        looper.idleFor(Duration.ofSeconds(1))
        // 3 MiB over roughly a second may be shown in MB/s or in KB/s, depending on the measured
        // interval.
        assertTrue(down.text.toString(), down.text.endsWith("MB/s") || down.text.endsWith("KB/s"))
        // The probe-age text has changed after the ticks.
        assertNotEquals(age, checks.text.toString())

        host.stop()
        val up = a.findViewById<TextView>(R.id.speedUp)
        // After the stop, both speeds show dashes and the probe line is hidden.
        waitFor(what = "dashes") { listOf(up.text.toString(), down.text.toString()) == listOf("—", "—") }
        assertEquals(View.GONE, checks.visibility)
    }

    @Test
    fun reportingSwitchStartsFromSavedValueAndSavesChanges() {
        Prefs.setReporting(app(), false)
        val switch = open().findViewById<Switch>(R.id.reporting)
        assertFalse(switch.isChecked)
        // Toggling the switch saves the new value at once.
        switch.performClick()
        assertTrue(Prefs.reportingEnabled(app()))
    }
}
