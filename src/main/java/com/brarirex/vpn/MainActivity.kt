/*
 * Runs the VPN client's one-screen UI. A tab row switches four pages: status, nodes, route check
 * and log. User actions never touch the tunnel directly. They write to Prefs and send START, STOP,
 * RESTART or PROBE intents to VpnBoxService. The service's static state then comes back through
 * the registered listener, which redraws on the main thread. While the activity is resumed, two
 * Runnables repeat on the main-looper Handler: a one-second ticker for traffic rates and probe
 * age, and a three-second route poller that runs only while page 2 is visible. onResume starts
 * both loops and the listener, and onPause stops them all.
 */
package com.brarirex.vpn

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import java.io.File

class MainActivity : Activity() {
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Service callbacks may arrive on any thread, so render is wrapped in runOnUiThread. This one
     * lambda instance is passed to both addListener and removeListener, so removal matches the
     * same object.
     */
    private val listener: () -> Unit = { runOnUiThread { render() } }

    private lateinit var card: LinearLayout
    private lateinit var title: TextView
    private lateinit var detail: TextView
    private lateinit var latency: TextView
    private lateinit var speedUp: TextView
    private lateinit var speedDown: TextView
    private lateinit var exitIp: TextView
    private lateinit var nodeLine: TextView
    private lateinit var netLine: TextView
    private lateinit var checks: TextView
    private lateinit var toggle: Button
    private lateinit var input: EditText
    private lateinit var nodeList: LinearLayout
    private lateinit var logText: TextView
    /**
     * pages and tabs share index order: 0 status, 1 nodes, 2 route check, 3 log. showPage,
     * currentPage and the per-page work all depend on that order.
     */
    private lateinit var pages: List<View>
    private lateinit var tabs: List<TextView>

    /**
     * Reposts itself every 1000 ms until onPause removes it. onResume posts it exactly once, so
     * only one ticker loop runs at a time.
     */
    private val ticker = object : Runnable {
        override fun run() { updateSpeed(); renderTimes(); ui.postDelayed(this, 1000) }
    }

    private fun color(id: Int) = getColor(id)
    /**
     * Every call returns a new drawable, so no two views share one instance. The radius is
     * converted from dp, and a 1 dp stroke is added only when a stroke colour is given.
     */
    private fun rounded(fill: Int, radiusDp: Int = 16, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(radiusDp).toFloat()
            setColor(fill)
            if (stroke != null) setStroke(dp(1), stroke)
        }
    private fun cardBg(): GradientDrawable = rounded(color(R.color.card), 16, color(R.color.line))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        @Suppress("DEPRECATION")
        actionBar?.hide()
        // 状态栏：浅色背景 + 深色图标；内容避让系统栏。
        @Suppress("DEPRECATION")
        run {
            window.statusBarColor = color(R.color.bg)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
        setContentView(R.layout.activity_main)
        // Pads the content root by the top and bottom system window insets so the layout clears
        // the status and navigation bars. Returning insets passes them on unconsumed.
        findViewById<View>(android.R.id.content).setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(0, insets.systemWindowInsetTop, 0, insets.systemWindowInsetBottom)
            insets
        }

        card = findViewById(R.id.statusCard)
        title = findViewById(R.id.statusTitle)
        detail = findViewById(R.id.statusDetail)
        latency = findViewById(R.id.latency)
        speedUp = findViewById(R.id.speedUp)
        speedDown = findViewById(R.id.speedDown)
        exitIp = findViewById(R.id.exitIp)
        nodeLine = findViewById(R.id.nodeLine)
        netLine = findViewById(R.id.netLine)
        checks = findViewById(R.id.checks)
        toggle = findViewById(R.id.toggle)
        input = findViewById(R.id.input)
        nodeList = findViewById(R.id.nodeList)
        logText = findViewById(R.id.logText)

        pages = listOf<View>(
            findViewById(R.id.pageHome),
            findViewById(R.id.pageNodes),
            findViewById(R.id.pageInfo),
            findViewById(R.id.pageLog),
        )
        tabs = listOf(
            findViewById(R.id.tabHome),
            findViewById(R.id.tabNodes),
            findViewById(R.id.tabInfo),
            findViewById(R.id.tabLog),
        )
        tabs.forEachIndexed { i, t -> t.setOnClickListener { showPage(i) } }

        // These fields are declared further down the class but assigned here, before styleStatic
        // or any render call reads them. Reading any of them before this point would throw
        // UninitializedPropertyAccessException.
        modeSmart = findViewById(R.id.modeSmart)
        modeGlobal = findViewById(R.id.modeGlobal)
        appsCount = findViewById(R.id.appsCount)
        routeList = findViewById(R.id.routeList)
        checkResult = findViewById(R.id.checkResult)
        headerSub = findViewById(R.id.headerSub)
        styleStatic()
        modeSmart.setOnClickListener { setMode("smart") }
        modeGlobal.setOnClickListener { setMode("global") }
        findViewById<View>(R.id.appsBtn).setOnClickListener { pickApps() }
        findViewById<View>(R.id.appsCard).setOnClickListener { pickApps() }
        findViewById<View>(R.id.checkBtn).setOnClickListener { checkHost() }

        findViewById<Button>(R.id.importBtn).setOnClickListener { doImport(input.text.toString()) }
        findViewById<Button>(R.id.pasteBtn).setOnClickListener {
            val cb = getSystemService(ClipboardManager::class.java)
            // Only the first clip item is used, coerced to text. A missing or empty clipboard
            // yields an empty string, which is still passed to doImport.
            val t = cb.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString().orEmpty()
            doImport(t)
        }
        findViewById<Switch>(R.id.reporting).apply {
            // The saved value is applied before the change listener is attached, so restoring it
            // does not write back to Prefs.
            isChecked = Prefs.reportingEnabled(this@MainActivity)
            setOnCheckedChangeListener { _, on -> Prefs.setReporting(this@MainActivity, on) }
        }

        toggle.setOnClickListener {
            // Every state other than STOPPED counts as connected, so pressing during STARTING or
            // DEGRADED sends STOP. STOP goes through plain startService, unlike START and RESTART.
            if (VpnBoxService.state == VpnBoxService.Companion.State.STOPPED) connect() else
                startService(Intent(this, VpnBoxService::class.java).setAction(VpnBoxService.ACTION_STOP))
        }

        findViewById<View>(R.id.probeBtn).setOnClickListener {
            if (VpnBoxService.state == VpnBoxService.Companion.State.STOPPED) {
                Toast.makeText(this, "请先连接", Toast.LENGTH_SHORT).show()
            } else {
                // The probe result is not read here. It arrives later through the listener as
                // lastProbe and lastProbeAt.
                startService(Intent(this, VpnBoxService::class.java).setAction(VpnBoxService.ACTION_PROBE))
                Toast.makeText(this, "正在检测…", Toast.LENGTH_SHORT).show()
            }
        }

        findViewById<Button>(R.id.logRefresh).setOnClickListener { renderLog() }
        findViewById<Button>(R.id.logCopy).setOnClickListener {
            // The copied log carries 400 kernel lines, while the on-screen log built by renderLog
            // carries 300.
            val text = buildLog(400)
            getSystemService(ClipboardManager::class.java)
                .setPrimaryClip(ClipData.newPlainText("IdealVPN log", text))
            Toast.makeText(this, R.string.log_copied, Toast.LENGTH_SHORT).show()
        }

        findViewById<TextView>(R.id.version).text =
            "版本 1.2.1（4）· 内核 ${ErrorReporter.coreVersion}"

        // POST_NOTIFICATIONS is a runtime permission only from API 33. Request code 2 only tags
        // the request, and the result is not read in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 2)
        // With no saved profile the app opens on the nodes page, where import happens. Otherwise
        // it opens on the status page.
        showPage(if (Prefs.profiles(this).isEmpty()) 1 else 0)
    }

    private lateinit var modeSmart: TextView
    private lateinit var modeGlobal: TextView
    private lateinit var headerSub: TextView

    /**
     * 静态视图样式（代码着色）：brandMark / 信息卡 / 导入卡片 / 输入框 / 按钮。
     */
    private fun styleStatic() {
        findViewById<View>(R.id.brandMark).background = rounded(color(R.color.brand), 10)
        // 信息卡 / 导入卡片 / 分应用卡 / 检测卡 / 工程信息，统一 card 白底 + line 描边。
        for (id in listOf(R.id.infoCard, R.id.importCard, R.id.appsCard, R.id.routesCard, R.id.infoBody)) {
            findViewById<View>(id).background = cardBg()
        }
        // 首页模式分段：底一轨 line + 选中项 card。
        findViewById<View>(R.id.modeBar).background = rounded(color(R.color.line), 12)
        // The input box uses the page background colour with a line stroke, so it stands out
        // against the white cards around it.
        findViewById<View>(R.id.input).background = rounded(color(R.color.bg), 10, color(R.color.line))
        // 强调按钮：粘贴 / 复制 用品牌橙色；导入节点 / 重新加载 用淡橙底品牌字。
        for (id in listOf(R.id.pasteBtn, R.id.logCopy)) {
            findViewById<View>(id).background = rounded(color(R.color.brand), 12)
        }
        for (id in listOf(R.id.importBtn, R.id.logRefresh)) {
            findViewById<Button>(id).apply {
                background = rounded(color(R.color.brand_soft), 12)
                setTextColor(color(R.color.brand))
            }
        }
        findViewById<View>(R.id.logText).background = cardBg()
    }

    /** 分段选择：选中项白底深字 + 卡片胶囊，未选中项淡字无底。 */
    private fun renderMode() {
        // Any stored mode other than "global" is shown as smart.
        val global = Prefs.mode(this) == "global"
        // Pairs each segment with whether it is selected, so exactly one of the two is
        // highlighted.
        listOf(modeSmart to !global, modeGlobal to global).forEach { (tv, on) ->
            tv.background = if (on) rounded(color(R.color.card), 10) else null
            tv.setTextColor(color(if (on) R.color.ink else R.color.ink3))
            tv.setTypeface(null, if (on) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
    }

    private fun setMode(mode: String) {
        // Choosing the mode already stored returns early, with no toast and no service restart.
        if (Prefs.mode(this) == mode) return
        Prefs.setMode(this, mode)
        render()
        Toast.makeText(this, getString(R.string.mode_changed,
            getString(if (mode == "global") R.string.mode_global else R.string.mode_smart)),
            Toast.LENGTH_SHORT).show()
        // A running tunnel is restarted so it picks up the new mode.
        restartIfRunning()
    }

    private fun renderApps() {
        val n = Prefs.bypassPackages(this).size
        appsCount.text = if (n == 0) getString(R.string.split_apps_none)
        else getString(R.string.split_apps_count, n)
    }

    /**
     * 选「直连分流的应用」：列出本机所有可启动应用（排除本应用），多选勾选，已选的排在前面。
     * 应用列表在后台线程读，弹窗切回主线程。
     */
    private fun pickApps() {
        Thread {
            val pm = packageManager
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            // One package can have several launcher activities. distinctBy keeps the first label
            // found per package, and this app's own package is removed.
            val all = pm.queryIntentActivities(intent, 0)
                .map { it.activityInfo.packageName to it.loadLabel(pm).toString() }
                .filter { it.first != packageName }
                .distinctBy { it.first }
            // A mutable copy that the dialog edits. Prefs stays unchanged until OK is pressed.
            val checked = Prefs.bypassPackages(this).toMutableSet()
            // Sorting on false before true puts selected packages first, then orders everything by
            // lowercased label. For example, with "Zed" selected, the order is Zed, then apple,
            // then Bank.
            val apps = all.sortedWith(compareBy({ it.first !in checked }, { it.second.lowercase() }))
            runOnUiThread {
                val labels = apps.map { it.second }.toTypedArray()
                // Each row starts ticked if its package is in the stored bypass set.
                val states = BooleanArray(apps.size) { apps[it].first in checked }
                AlertDialog.Builder(this)
                    .setTitle(R.string.split_apps_title)
                    .setMultiChoiceItems(labels, states) { _, which, isChecked ->
                        val pkg = apps[which].first
                        if (isChecked) checked.add(pkg) else checked.remove(pkg)
                    }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        if (checked != Prefs.bypassPackages(this)) {
                            // Reached only when the edited set differs from the stored one. An OK
                            // press without changes therefore neither rewrites Prefs nor restarts
                            // the service.
                            Prefs.setBypassPackages(this, checked)
                            renderApps()
                            restartIfRunning()
                        }
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }.start()
    }

    // ---------- 路由检测 ----------

    private lateinit var appsCount: TextView
    private lateinit var routeList: LinearLayout
    private lateinit var checkResult: TextView
    /**
     * Index of the visible page. renderRoutes and onResume check it so page-2-only work does not
     * run elsewhere.
     */
    private var currentPage = 0

    /** 路由去向（直连/VPN）翻译成界面文案，其余原样显示。 */
    private fun viaLabel(via: String): String = when (via) {
        "直连" -> getString(R.string.via_direct)
        "VPN" -> getString(R.string.via_vpn)
        else -> via
    }

    /** 标签着色：VPN 用品牌暖橙（代理出站，显眼），直连用 ok 绿（本地），其余中性灰。 */
    private fun viaColor(via: String): Int = color(
        when (via) {
            "直连" -> R.color.ok
            "VPN" -> R.color.brand
            else -> R.color.ink3
        }
    )

    /** 渲染最近连接列表。检测页自己的采集轮询也会触发它。 */
    private fun renderRoutes() {
        // Returns unless the route page is shown. A poll or check that finishes after the user has
        // switched tabs therefore changes nothing.
        if (currentPage != 2) return
        routeList.removeAllViews()
        val items = RouteLog.list()
        if (items.isEmpty()) {
            routeList.addView(TextView(this).apply {
                // An empty list reads as "off" when clashPort is 0 and as "no records yet"
                // otherwise.
                text = getString(
                    if (VpnBoxService.clashPort == 0) R.string.routes_off else R.string.routes_empty
                )
                setTextColor(color(R.color.ink3))
                textSize = 13f
                setPadding(0, dp(8), 0, dp(8))
            })
            return
        }
        // The list is rebuilt from scratch on every call, and at most the first 60 entries are
        // drawn.
        items.take(60).forEach { e ->
            routeList.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, dp(7), 0, dp(7))
                addView(TextView(this@MainActivity).apply {
                    text = viaLabel(e.via)
                    textSize = 11f
                    setTextColor(viaColor(e.via))
                    setTypeface(typeface, android.graphics.Typeface.BOLD)
                    // The pill takes the label's own colour at alpha 28 of 255, about 11%, so each
                    // route kind gets a faint tint of its text colour.
                    background = rounded(
                        android.graphics.Color.argb(28,
                            android.graphics.Color.red(viaColor(e.via)),
                            android.graphics.Color.green(viaColor(e.via)),
                            android.graphics.Color.blue(viaColor(e.via))), 8
                    )
                    setPadding(dp(8), dp(2), dp(8), dp(2))
                })
                // Width 0 with weight 1 lets the host fill the space between pill and count. Long
                // hosts are cut in the middle, keeping both ends readable.
                addView(TextView(this@MainActivity).apply {
                    text = e.host
                    textSize = 13f
                    setTextColor(color(R.color.ink))
                    isSingleLine = true
                    ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                    setPadding(dp(10), 0, dp(6), 0)
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(TextView(this@MainActivity).apply {
                    text = "×${e.count}"
                    textSize = 11f
                    setTextColor(color(R.color.ink3))
                })
            })
        }
    }

    /** 检测页轮询：后台跑一次采集，回主线程重绘。仅在检测页打开时启停。 */
    private val routePoller = object : Runnable {
        override fun run() {
            // Each tick starts a new thread for RouteLog.poll and redraws on the main thread. The
            // next tick is scheduled 3000 ms later whether or not this poll has finished.
            Thread { RouteLog.poll(); runOnUiThread { renderRoutes() } }.start()
            ui.postDelayed(this, 3000)
        }
    }

    private fun checkHost() {
        val host = findViewById<EditText>(R.id.checkInput).text.toString().trim()
        if (host.isEmpty()) return
        // A clashPort of 0 is treated as not connected, so no check is attempted.
        if (VpnBoxService.clashPort == 0) {
            Toast.makeText(this, "请先连接", Toast.LENGTH_SHORT).show()
            return
        }
        checkResult.visibility = View.VISIBLE
        checkResult.setTextColor(color(R.color.ink2))
        checkResult.text = getString(R.string.check_checking)
        Thread {
            // Runs off the main thread. A null result is shown as unknown in the warn colour, and
            // any other value is labelled and coloured like a route entry.
            val via = RouteLog.check(host)
            runOnUiThread {
                if (via == null) {
                    checkResult.setTextColor(color(R.color.warn))
                    checkResult.text = getString(R.string.check_unknown, host)
                } else {
                    checkResult.setTextColor(viaColor(via))
                    checkResult.text = getString(R.string.check_result, host, viaLabel(via))
                }
                // The route list is redrawn after each check. renderRoutes ignores this unless
                // page 2 is still shown.
                renderRoutes()
            }
        }.start()
    }

    private fun showPage(i: Int) {
        currentPage = i
        pages.forEachIndexed { idx, v -> v.visibility = if (idx == i) View.VISIBLE else View.GONE }
        tabs.forEachIndexed { idx, t ->
            val active = idx == i
            t.setTextColor(color(if (active) R.color.brand else R.color.ink3))
            t.setTypeface(null, if (active) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
        }
        // The poller is removed on every page switch and posted again only for page 2. Leaving the
        // page stops it, and repeated taps never stack two loops.
        ui.removeCallbacks(routePoller)
        when (i) {
            // Page 0 needs no work here, because render and the listener keep the status card
            // current.
            1 -> renderNodes()
            2 -> { renderApps(); renderRoutes(); ui.post(routePoller) }
            3 -> renderLog()
        }
    }

    private fun doImport(text: String) {
        try {
            // Any exception from parsing or saving ends in a long toast showing its message. The
            // input box is cleared only on success, so bad text stays there to correct.
            val p = ConfigGen.parseAny(text)
            Prefs.addProfile(this, p)
            input.setText("")
            // 有名字只显名字，没有才退到 SNI。
            Toast.makeText(this, getString(R.string.imported, p.name.ifEmpty { p.serverName }), Toast.LENGTH_SHORT).show()
            restartIfRunning()
        } catch (e: Exception) {
            Toast.makeText(this, e.message ?: "invalid profile", Toast.LENGTH_LONG).show()
        }
        // Runs on both success and failure, so the node list and status card always match Prefs
        // afterwards.
        renderNodes(); render()
    }

    /** 配置改动后：服务开着就重启以载入新配置，停着就不动。 */
    private fun restartIfRunning() {
        if (VpnBoxService.state == VpnBoxService.Companion.State.STOPPED) return
        val svc = Intent(this, VpnBoxService::class.java).setAction(VpnBoxService.ACTION_RESTART)
        // From API 26 a service started from here must go through startForegroundService. Older
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
    }

    /**
     * The result is truncated to whole pixels. At density 2.75, dp(1) is 2 px and dp(16) is 44 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /**
     * 节点页：每条一张卡片（名字 + 协议与 SNI）；非当前节点有「使用」按钮，「删除」走二次确认。
     * 删除当前节点后服务开着就重启；一条不剩就停服务。
     */
    private fun renderNodes() {
        // The node list is rebuilt from scratch on every call.
        nodeList.removeAllViews()
        val all = Prefs.profiles(this)
        // When nothing is selected this is null, so no row is marked current.
        val active = Prefs.selected(this)?.id
        if (all.isEmpty()) {
            nodeList.addView(TextView(this).apply {
                text = getString(R.string.no_profile)
                setPadding(0, dp(8), 0, dp(8))
            })
            return
        }
        for (p in all) {
            val isCurrent = p.id == active
            // 每条节点一张卡片，节点间留 8dp 间距。
            val rowParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) }

            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(10), dp(8), dp(10))
                // 当前节点：淡橙底 + 品牌橙描边；其余节点普通描边。
                background = rounded(
                    color(if (isCurrent) R.color.brand_soft else R.color.card), 14,
                    color(if (isCurrent) R.color.brand else R.color.line),
                )
            }
            // 左：名字 + 协议与 SNI。
            val left = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
            left.addView(TextView(this).apply {
                text = p.label
                textSize = 16f
                setTextColor(color(R.color.ink))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
            })
            left.addView(TextView(this).apply {
                // The protocol text is fixed for every node, and only the SNI comes from the
                // profile.
                text = (if (isCurrent) getString(R.string.node_in_use) + " · " else "") +
                    "REALITY/Vision · SNI ${p.profile.serverName}"
                textSize = 12f
                setTextColor(color(R.color.ink3))
            })
            row.addView(left, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // 右：非当前节点才有「使用」；「删除」总在（走二次确认）。
            if (!isCurrent) row.addView(TextView(this).apply {
                text = getString(R.string.node_use)
                setTextColor(color(R.color.brand))
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(dp(12), dp(8), dp(12), dp(8))
                setOnClickListener {
                    // Selects the node, restarts a running service, then redraws both the list and
                    // the status card.
                    Prefs.select(this@MainActivity, p.id)
                    restartIfRunning()
                    renderNodes(); render()
                }
            })
            row.addView(TextView(this).apply {
                text = getString(R.string.node_delete)
                setTextColor(color(R.color.bad))
                setPadding(dp(12), dp(8), dp(4), dp(8))
                setOnClickListener {
                    AlertDialog.Builder(this@MainActivity)
                        .setMessage(getString(R.string.node_delete_confirm, p.label))
                        .setPositiveButton(R.string.node_delete) { _, _ ->
                            val wasCurrent = p.id == Prefs.selected(this@MainActivity)?.id
                            // wasCurrent was read before this delete, because afterwards
                            // Prefs.selected no longer reports the removed node.
                            Prefs.delete(this@MainActivity, p.id)
                            // Deleting a node that is not current leaves the tunnel alone.
                            if (wasCurrent) {
                                if (Prefs.profiles(this@MainActivity).isEmpty()) {
                                    // 一条不剩：停服务。
                                    if (VpnBoxService.state != VpnBoxService.Companion.State.STOPPED) {
                                        // Once the last node is gone, a service that is not
                                        // already stopped gets STOP.
                                        startService(
                                            Intent(this@MainActivity, VpnBoxService::class.java)
                                                .setAction(VpnBoxService.ACTION_STOP)
                                        )
                                    }
                                } else {
                                    // Other nodes remain, so a running service is restarted to
                                    // reload its configuration from Prefs.
                                    restartIfRunning()
                                }
                            }
                            renderNodes(); render()
                        }
                        .setNegativeButton(android.R.string.cancel, null)
                        .show()
                }
            })
            nodeList.addView(row, rowParams)
        }
    }

    private fun connect() {
        // Without a profile, the app shows a toast and jumps to the nodes page instead of asking
        // for VPN consent.
        if (Prefs.profile(this) == null) { Toast.makeText(this, R.string.no_profile, Toast.LENGTH_SHORT).show(); showPage(1); return }
        // VpnService.prepare returns a consent Intent when the user has not yet approved this app
        // as a VPN, and null when approval already exists. The consent answer comes back in
        // onActivityResult with request code 1.
        val prepare = VpnService.prepare(this)
        if (prepare != null) startActivityForResult(prepare, 1) else startVpn()
    }

    @Deprecated("Activity API")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // If the user declines consent, nothing starts and the state stays STOPPED.
        if (requestCode == 1 && resultCode == RESULT_OK) startVpn()
    }

    private fun startVpn() {
        val svc = Intent(this, VpnBoxService::class.java).setAction(VpnBoxService.ACTION_START)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
    }

    // 速率：TrafficStats 累计字节差分，轮询即时算。
    private var lastRx = TrafficStats.UNSUPPORTED.toLong()
    /**
     * A negative lastRx (UNSUPPORTED is -1) means no baseline yet. After a reset, the first sample
     * only records a baseline and shows no rate.
     */
    private var lastTx = -1L; private var lastTs = 0L

    private fun render() {
        val s = VpnBoxService.state
        // STOPPED, and any state not listed, uses the idle colour.
        val bg = when (s) {
            VpnBoxService.Companion.State.RUNNING -> R.color.ok
            VpnBoxService.Companion.State.STARTING -> R.color.warn
            VpnBoxService.Companion.State.DEGRADED -> R.color.bad
            else -> R.color.idle
        }
        // 状态卡：按状态取基色，渐变到 0.8 倍暗色。
        val base = color(bg)
        // Runs top-left to bottom-right from the base colour to each channel times 0.8, truncated,
        // at full alpha. For example, 200,100,50 fades to 160,80,40.
        card.background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
            intArrayOf(base, android.graphics.Color.argb(255,
                (android.graphics.Color.red(base) * 0.8).toInt(),
                (android.graphics.Color.green(base) * 0.8).toInt(),
                (android.graphics.Color.blue(base) * 0.8).toInt()))).apply { cornerRadius = dp(22).toFloat() }

        val stopped = s == VpnBoxService.Companion.State.STOPPED
        // 主按钮：未连接时品牌橙底，已连接时 ink 底。
        toggle.background = rounded(color(if (stopped) R.color.brand else R.color.ink), 16)

        headerSub.text = if (Prefs.mode(this) == "global") getString(R.string.mode_global)
            else getString(R.string.mode_smart) + "：国内直连，国外走 VPN"
        renderMode()
        title.setText(when (s) {
            VpnBoxService.Companion.State.RUNNING -> R.string.connected
            VpnBoxService.Companion.State.STARTING -> R.string.connecting
            VpnBoxService.Companion.State.DEGRADED -> R.string.degraded
            else -> R.string.disconnected
        })
        detail.text = VpnBoxService.lastMessage
        // A negative latencyMs means no measurement, and a dash is shown.
        latency.text = if (VpnBoxService.latencyMs >= 0 && s != VpnBoxService.Companion.State.STOPPED)
            "${VpnBoxService.latencyMs} ms" else "—"

        val live = s != VpnBoxService.Companion.State.STOPPED
        // While connected, a placeholder is shown until exitIp is filled in.
        exitIp.text = if (live) "出口 IP：" + VpnBoxService.exitIp.ifEmpty { "获取中…" } else ""
        nodeLine.text = "节点：" + (Prefs.selected(this)?.label ?: getString(R.string.no_profile))
        netLine.text = if (live && VpnBoxService.networkLabel.isNotEmpty())
            "网络：" + VpnBoxService.networkLabel else ""
        val p = VpnBoxService.lastProbe
        // This line has no probe age. renderTimes, called just below, replaces it with the age
        // version whenever lastProbeAt is positive.
        checks.text = if (live && p != null)
            "检测：服务器 ${mark(p.core)}　国外(经VPN) ${mark(p.foreign)}　国内(直连) ${mark(p.cn)}"
            else ""
        // When stopped, speeds show dashes. Otherwise only updateSpeed writes these fields.
        if (!live) { speedUp.text = "—"; speedDown.text = "—" }

        toggle.text = getString(if (stopped) R.string.connect else R.string.disconnect)
        renderTimes()
        // 空的文本行折叠掉、别占空行（netLine 断开时、checks 没探测/无节点时）。
        for (tv in listOf(netLine, exitIp, checks)) tv.visibility = if (tv.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun mark(b: Boolean) = if (b) "✓" else "✗"

    /** 每秒刷新检测行里的「x 秒前」。 */
    private fun renderTimes() {
        val at = VpnBoxService.lastProbeAt
        if (VpnBoxService.state != VpnBoxService.Companion.State.STOPPED && at > 0) {
            // Whole seconds, truncated. A probe taken 12,700 ms ago shows 12.
            val ago = (System.currentTimeMillis() - at) / 1000
            // Leaves the text unchanged if a timestamp exists but no probe result is stored.
            val p = VpnBoxService.lastProbe ?: return
            checks.text = "检测（${ago} 秒前）：服务器 ${mark(p.core)}　国外(经VPN) ${mark(p.foreign)}　国内(直连) ${mark(p.cn)}"
        }
    }

    private fun updateSpeed() {
        // Clearing the baseline on stop means a later reconnect does not report bytes from the
        // disconnected gap as one burst.
        if (VpnBoxService.state == VpnBoxService.Companion.State.STOPPED) { lastRx = TrafficStats.UNSUPPORTED.toLong(); return }
        // 应用级计数（UID 累计字节），无需 root。
        val uid = android.os.Process.myUid()
        // These are cumulative byte counters for this app's UID. A negative value means they are
        // unavailable, and dashes are shown.
        val rx = TrafficStats.getUidRxBytes(uid)
        val tx = TrafficStats.getUidTxBytes(uid)
        val now = System.currentTimeMillis()
        if (rx < 0 || tx < 0) {
            speedUp.text = "—"; speedDown.text = "—"; return
        }
        // A rate is computed only with a baseline and a forward-moving clock. Negative deltas are
        // clamped to 0. For example, 3,145,728 bytes received over 1.5 s gives 2,097,152 B/s,
        // shown as "2.0 MB/s".
        if (lastRx >= 0 && now > lastTs) {
            val dt = (now - lastTs) / 1000.0
            speedUp.text = fmtRate((tx - lastTx).coerceAtLeast(0) / dt)
            speedDown.text = fmtRate((rx - lastRx).coerceAtLeast(0) / dt)
        }
        // The baseline is updated on every valid sample, so each rate covers only the last
        // interval.
        lastRx = rx; lastTx = tx; lastTs = now
    }

    /**
     * Thresholds are binary: 1024 B and 1024² B. For example, 1536 B/s is shown as "2 KB/s",
     * because %.0f rounds 1.5 up.
     */
    private fun fmtRate(bps: Double): String = when {
        bps >= 1024 * 1024 -> "%.1f MB/s".format(bps / 1024 / 1024)
        bps >= 1024 -> "%.0f KB/s".format(bps / 1024)
        else -> "%.0f B/s".format(bps)
    }

    // ---------- 诊断日志 ----------

    /** 脱敏用的密钥：全部节点凭据 + ErrorReporter 记下的密钥。 */
    private fun secrets(): List<String> {
        // Gathers every saved profile's secrets plus those recorded by ErrorReporter. The list may
        // contain duplicates and is passed unchanged to Scrubber.
        val s = mutableListOf<String>()
        for (p in Prefs.profiles(this)) s.addAll(p.profile.secrets())
        s.addAll(ErrorReporter.secrets)
        return s
    }

    /** 诊断日志：应用事件 + 内核日志 box.log 尾部，每行都经 [Scrubber.scrub] 脱敏。 */
    private fun buildLog(kernelTail: Int): String {
        // Secrets are gathered once per build and applied to every line of both sections.
        val secrets = secrets()
        val sb = StringBuilder()
        sb.appendLine("IdealVPN 1.2.1 · Android ${Build.VERSION.RELEASE} " +
            "(SDK ${Build.VERSION.SDK_INT}) · ${Build.MANUFACTURER} ${Build.MODEL}")
        sb.appendLine("状态：${VpnBoxService.state.name} ${VpnBoxService.lastMessage}")
        sb.appendLine()
        sb.appendLine("== 应用事件 ==")
        // Takes the last 150 app events.
        for (l in AppLog.tail(150)) sb.appendLine(Scrubber.scrub(l, secrets))
        sb.appendLine()
        sb.appendLine("== 内核日志 box.log（最后 $kernelTail 行）==")
        // The kernel log is read from box.log in the app's private files directory.
        val box = File(filesDir, "box.log")
        for (l in AppLog.tailFile(box, kernelTail)) sb.appendLine(Scrubber.scrub(l, secrets))
        return sb.toString()
    }

    private fun renderLog() {
        logText.text = buildLog(300)
        val sv = findViewById<ScrollView>(R.id.logScroll)
        // The scroll is posted so it runs after the new text has been laid out. Otherwise the
        // scroll range would still be the old one.
        sv.post { sv.fullScroll(View.FOCUS_DOWN) } // 默认滚到最新处
    }

    override fun onResume() {
        super.onResume()
        // Registers before the first render, so a state change from here on also triggers a
        // redraw.
        VpnBoxService.addListener(listener)
        render()
        // The nodes page is rebuilt in case profiles changed while the activity was paused.
        if (currentPage == 1) renderNodes()
        // The rate baseline is cleared, so time spent paused is not averaged into the first rate.
        lastRx = TrafficStats.UNSUPPORTED.toLong()
        ui.post(ticker)
        // The route poller resumes only if the route page was the one showing.
        if (currentPage == 2) ui.post(routePoller)
    }

    override fun onPause() {
        // Removes the same listener instance and both loops, so nothing posts into the paused
        // screen.
        VpnBoxService.removeListener(listener)
        ui.removeCallbacks(ticker)
        ui.removeCallbacks(routePoller)
        super.onPause()
    }
}
