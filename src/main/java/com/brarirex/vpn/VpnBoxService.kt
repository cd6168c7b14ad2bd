/*
 * Runs an Android VPN service that hosts the libbox core through a CommandServer and acts as its
 * platform, supplying the TUN descriptor, the interface list and socket protection. A start
 * request spawns a thread that builds the config from the bundled template and the selected
 * profile, starts the core, then probes connectivity through the local authenticated proxy inbound
 * until it is healthy or 30 seconds pass. Two daemon threads then tail the core log and re-probe
 * on a timer or on demand. Session state lives in companion fields, and UI listeners read them
 * after each notification. stopVpn is synchronized and first waits on the setUp lock, so a
 * half-built session is never torn down; a start detects that it has been superseded by comparing
 * commandServer with its own instance.
 */
package com.brarirex.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.io.File
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.Collections
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * sing-box VPN 服务。
 *
 * 状态：STOPPED → STARTING → RUNNING / DEGRADED。
 *
 * 健康检查经本地 mixed 入站跑 Probe，结果决定 RUNNING 还是 DEGRADED：
 * RUNNING 时每 5 分钟探测一次，其他状态每 10 秒一次，网络变化时立即探测。
 * 同时持续读取内核日志，命中特征的行经 ErrorReporter 上报。
 */
class VpnBoxService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Published only after the server has started and cleared by stopVpn; startVpn compares it by
     * identity with its own instance to tell whether a stop or a restart has replaced its session.
     */
    @Volatile private var commandServer: CommandServer? = null
    /**
     * Descriptor from the latest openTun call; stopVpn closes it and sets it to null.
     */
    private var tunFd: ParcelFileDescriptor? = null
    /**
     * Created in onCreate; being lateinit, any use before onCreate throws.
     */
    private lateinit var monitor: NetworkMonitor

    /**
     * True from a successful core start until stopVpn; both background loops test it each round,
     * and onDestroy only stops when it is set.
     */
    @Volatile private var running = false
    /**
     * True while startVpn runs its own probe loop, so the health thread skips rounds instead of
     * probing concurrently and overwriting the initial result.
     */
    @Volatile private var startPhase = false
    /** Held by a start until its session is set up; stopVpn waits for it. */
    private val setUp = ReentrantLock()

    private var health: Thread? = null
    private var watcher: Thread? = null

    /**
     * Credentials of the local proxy inbound that every probe goes through; assigned only after
     * the core has started and left as they are by stopVpn.
     */
    private var tunnelPort = 0
    private var tunnelUser = ""
    private var tunnelPass = ""

    override fun onCreate() {
        super.onCreate()
        monitor = NetworkMonitor(this)
    }

    /**
     * STOP, PROBE and RESTART are handled explicitly; any other action, including a null intent,
     * starts a session only when the state is STOPPED, so repeated starts while starting or
     * running are ignored. The result is START_NOT_STICKY on every path. Stop and start run on
     * worker threads because startVpn can block for up to 30 seconds of probing and stopVpn may
     * wait on the setUp lock.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                Thread({ stopVpn("已断开") }, "vpn-stop").start()
                return START_NOT_STICKY
            }
            ACTION_PROBE -> {
                requestProbe()
                return START_NOT_STICKY
            }
            ACTION_RESTART -> {
                // 切换节点：停掉当前会话但保留前台通知，再重新启动
                showForeground()
                Thread({
                    // keepForeground skips removing the notification and stopSelf, so the state
                    // passes through STOPPED only briefly before STARTING.
                    if (state != State.STOPPED) stopVpn("切换节点…", keepForeground = true)
                    setState(State.STARTING, "正在连接…")
                    startVpn()
                }, "vpn-restart").start()
                return START_NOT_STICKY
            }
        }
        if (state == State.STOPPED) {
            showForeground()
            setState(State.STARTING, "正在连接…")
            Thread({ startVpn() }, "vpn-start").start()
        }
        return START_NOT_STICKY
    }

    /**
     * Creates a low-importance channel on O and later, then shows an ongoing notification whose
     * tap opens MainActivity and whose action sends ACTION_STOP. The two PendingIntents use
     * request codes 0 and 1 so they stay distinct. On Android 14 and later the system-exempted
     * foreground type is passed.
     */
    private fun showForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW))
        }
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, VpnBoxService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val n = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, CHANNEL) else @Suppress("DEPRECATION") Notification.Builder(this))
            .setContentTitle("IdealVPN")
            .setContentText("智能分流：国内直连，国外经 VPN")
            .setSmallIcon(R.drawable.ic_vpn)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "断开", stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFY_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
        } else {
            startForeground(NOTIFY_ID, n)
        }
    }

    /**
     * Binds port 0 on loopback so the OS picks a free port, reads the number and closes the
     * socket; only the number is handed on to the config.
     */
    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        .use { it.localPort }

    /** 把资源包里的 .srs 复制到内部存储（按 APK 版本校验），返回该目录。 */
    private fun prepareRuleSets(): File {
        // A file is skipped only when the marker matches the current versionCode and the target
        // exists with nonzero length; otherwise it is copied over. The marker is written after the
        // loop, so a copy that throws leaves it unwritten and every file is checked again next
        // time. When the asset folder is missing, the name list is empty and only the marker is
        // written.
        val dir = File(filesDir, "rulesets").apply { mkdirs() }
        val version = packageManager.getPackageInfo(packageName, 0).versionCode.toString()
        val marker = File(dir, ".version")
        val current = marker.exists() && marker.readText() == version
        val names = assets.list("rulesets")?.filter { it.endsWith(".srs") } ?: emptyList()
        for (name in names) {
            val target = File(dir, name)
            if (current && target.exists() && target.length() > 0) continue
            assets.open("rulesets/$name").use { input ->
                target.outputStream().use { output -> input.copyTo(output) }
            }
        }
        marker.writeText(version)
        return dir
    }

    /**
     * Runs on a worker thread. Any exception from config, core start or TUN setup lands in the
     * catch block, which logs it, reports a category and stops the service with the scrubbed
     * message.
     */
    private fun startVpn() {
        // Held until the session fields are set, so a concurrent stopVpn blocks until then and
        // then closes whatever this start opened.
        setUp.lock()
        try {
            if (!App.coreReady) error("内核初始化失败（core not initialised）")
            val selected = Prefs.selected(this)
                ?: error("尚未导入节点（no profile imported）")
            val profile = selected.profile
            // 新连接开始：清空上次会话的状态
            profileLabel = selected.label; latencyMs = -1; exitIp = ""
            lastProbe = null
            connectedSince = 0

            val port = freePort()
            // Fresh per session: user is "r" followed by the first 8 characters of a random UUID,
            // and pass is a 32-character hex UUID with the dashes removed.
            val user = UUID.randomUUID().toString().take(8).let { "r$it" }
            val pass = UUID.randomUUID().toString().replace("-", "")
            // The core log is emptied on each start; the watcher then reads it from offset 0.
            val logFile = File(filesDir, "box.log").apply { writeText("") }

            val clashPort = freePort()
            val clashSecret = UUID.randomUUID().toString().replace("-", "")

            // 不走 VPN 的应用（剔除自身）
            val bypassPackages = Prefs.bypassPackages(this).filter { it != packageName }

            val template = assets.open("template.json").bufferedReader().use { it.readText() }
            // The generated JSON carries the report inbound credentials, the clash API port and
            // secret, the bypass list and the rule-set directory; prepareRuleSets runs here, so
            // its copying happens before the core starts.
            val json = ConfigGen.generate(
                template, profile,
                GenOptions(
                    platform = "android",
                    ruleSetDir = prepareRuleSets().path,
                    cachePath = File(filesDir, "cache.db").path,
                    reportPort = port,
                    reportUser = user,
                    reportPass = pass,
                    logLevel = "warn",
                    logOutput = logFile.path,
                    mode = Prefs.mode(this),
                    bypassPackages = bypassPackages,
                    clashPort = clashPort,
                    clashSecret = clashSecret,
                ),
            )
            // 隧道密码与 clash API 密钥也加入脱敏表
            ErrorReporter.secrets = allSecrets() + pass + clashSecret
            // Published in the companion so UI code can reach this session's clash API; stopVpn
            // resets both.
            VpnBoxService.clashPort = clashPort
            VpnBoxService.clashSecret = clashSecret

            if (bypassPackages.isNotEmpty()) {
                AppLog.i("不走 VPN 的应用：${bypassPackages.size} 个")
            }
            AppLog.i("分流模式：${if (Prefs.mode(this) == "global") "全部走 VPN" else "智能分流"}")
            AppLog.i("连接：节点「${Scrubber.scrub(selected.label, ErrorReporter.secrets)}」，Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})，内核 ${ErrorReporter.coreVersion}")
            // The callback is set before the monitor starts, so the first change already updates
            // networkLabel and triggers a probe.
            monitor.onChange = { label ->
                networkLabel = label
                AppLog.i("网络变化：$label，重新检测")
                requestProbe()
            }
            monitor.start()
            networkLabel = monitor.describe(monitor.defaultNetwork)
            if (monitor.defaultNetwork == null) {
                AppLog.i("警告：当前没有可用的底层网络（Wi-Fi/移动数据）")
            }
            // Stored in commandServer before startOrReloadService, so if loading the config
            // throws, the later stopVpn still closes the server.
            val cs = CommandServer(this, this)
            cs.start()
            commandServer = cs
            cs.startOrReloadService(json, OverrideOptions())

            // These fields are set only after the core has accepted the config, so a failed load
            // leaves running false.
            startPhase = true
            running = true
            tunnelPort = port
            tunnelUser = user
            tunnelPass = pass
            ErrorReporter.tunnelUser = user
            ErrorReporter.tunnelPass = pass
            ErrorReporter.tunnelPort = port
            AppLog.i("连接：内核已启动，正在检测连通性…")
            setState(State.STARTING, "正在检测连通性…")
            // The loops start while the lock is still held, so stopVpn always sees and interrupts
            // them.
            startWatchers(logFile)
            // Released before the probe loop so a stop can go ahead during up to 30 seconds of
            // probing.
            setUp.unlock()

            // 启动期探测：最长 30 秒，每 2 秒一次，通过即停
            val deadline = System.currentTimeMillis() + START_PROBE_DEADLINE_MS
            var result: ProbeResult
            // Runs at least once and stops early on a healthy result or when commandServer no
            // longer refers to cs; otherwise it sleeps 2 seconds. If every probe fails until the
            // deadline, the last failing result is applied and the state becomes DEGRADED.
            do {
                result = runProbe()
                if (Diagnosis.healthy(result) || commandServer !== cs) break
                Thread.sleep(2000)
            } while (System.currentTimeMillis() < deadline)
            // A stop, or a restart's new session, arrived during probing. Returning here keeps
            // applyProbe from overwriting the STOPPED state or the new session.
            if (commandServer !== cs) return
            // startPhase is cleared only after the initial result is applied, and the health
            // thread resumes from its next round.
            applyProbe(result, initial = true)
            startPhase = false
            ErrorReporter.flushAsync()
        } catch (e: Throwable) {
            // The lock is still held only when the failure came before the unlock above; releasing
            // it keeps stopVpn callers on other threads from blocking forever.
            if (setUp.isHeldByCurrentThread) setUp.unlock()
            val msg = e.message ?: e.toString()
            AppLog.i("连接失败：${Scrubber.scrub(msg, ErrorReporter.secrets)}")
            // The first matching substring wins; "rule-set" and "reality" are matched ignoring
            // case, "no profile" is case-sensitive.
            val category = when {
                msg.contains("rule-set", true) -> "ruleset_load_fail"
                msg.contains("reality", true) -> "reality_handshake_fail"
                msg.contains("no profile") -> null // 用户尚未导入节点，不上报
                else -> "connect_fail"
            }
            if (category != null) ErrorReporter.report(category, "start failed: $msg")
            // The stop message is scrubbed and cut to 200 characters before it becomes the status
            // text.
            stopVpn("连接失败：${Scrubber.scrub(msg, ErrorReporter.secrets).take(200)}")
        }
    }

    /**
     * Gathers secrets from every stored profile, not only the selected one, for scrubbing.
     */
    private fun allSecrets(): List<String> =
        Prefs.profiles(this).flatMap { it.profile.secrets() }

    /**
     * Records the result and its time in the companion before logging one summary line per probe.
     */
    private fun runProbe(): ProbeResult {
        val r = Probe.full(tunnelPort, tunnelUser, tunnelPass)
        lastProbe = r; lastProbeAt = System.currentTimeMillis()
        AppLog.i(
            buildString {
                append("检测：")
                append("服务器=${ok(r.core, r.coreError)} ")
                append("国外(经VPN)=${ok(r.foreign, r.foreignError)} ")
                append("国内(直连)=${ok(r.cn, r.cnError)}")
                if (r.latencyMs >= 0) append(" 延迟=${r.latencyMs}ms")
            },
        )
        return r
    }

    /**
     * Gives "通" on success, or "不通" followed by the error in parentheses when the error is
     * non-empty.
     */
    private fun ok(b: Boolean, e: String) = if (b) "通" else "不通" + if (e.isNotEmpty()) "($e)" else ""

    /**
     * Turns a probe result into RUNNING or DEGRADED, sets connectedSince and latency, fetches the
     * exit IP once, and reports a diagnosis only when it differs from the last one.
     */
    private fun applyProbe(r: ProbeResult, initial: Boolean) {
        latencyMs = r.latencyMs
        val reason = Diagnosis.reason(r)
        if (Diagnosis.healthy(r)) {
            // Set only on the first healthy result after a reset, so repeated healthy probes keep
            // the original connect time.
            if (connectedSince == 0L) connectedSince = System.currentTimeMillis()
            setState(
                State.RUNNING,
                if (reason == null) "已连接（智能分流）" else "已连接，但$reason",
            )
            // 出口 IP 每次会话只取一次，放在后台线程
            if (exitIp.isEmpty()) {
                // If the lookup returns null, exitIp stays empty and the next healthy probe tries
                // again.
                Thread({
                    Probe.exitIp(tunnelPort, tunnelUser, tunnelPass)?.let {
                        exitIp = it
                        notifyListeners()
                    }
                }, "exit-ip").start()
            }
        } else {
            connectedSince = 0L
            setState(State.DEGRADED, reason ?: "连接异常")
        }
        // 诊断上报仅在诊断状态变化时触发（同一异常不反复刷）
        if (reason != null && reason != lastReportedReason) {
            ErrorReporter.report(
                if (!r.core) "connect_fail" else "routing_fail",
                (if (initial) "start probe failed: " else "health probe failed: ") +
                    "core=${r.core}(${r.coreError}) foreign=${r.foreign}(${r.foreignError}) " +
                    "cn=${r.cn}(${r.cnError}) net=$networkLabel",
            )
        }
        lastReportedReason = reason
        if (reason == null) ErrorReporter.flushAsync()
    }

    private var lastReportedReason: String? = null

    /**
     * The flag is set under the lock, so a request that arrives while the health thread is busy is
     * not lost and skips the next wait.
     */
    fun requestProbe() {
        synchronized(probeLock) { probeNow = true; probeLock.notifyAll() }
    }

    @Volatile private var probeNow = false
    private val probeLock = Object()

    /**
     * Both threads are daemons that exit when running is false or they are interrupted by stopVpn.
     */
    private fun startWatchers(logFile: File) {
        // 持续读取内核日志，命中特征的行上报
        watcher = Thread({
            var offset = 0L
            while (running) {
                try {
                    val len = logFile.length()
                    // A file shorter than the saved offset has been rewritten, so reading restarts
                    // at 0.
                    if (len < offset) offset = 0 // 日志被截断，从头读
                    // Past 2,000,000 bytes the file is rewritten with its last 1500 lines and read
                    // again from the start, so those lines are classified a second time.
                    if (len > 2_000_000L) {
                        // 日志过大时只保留尾部，再从头读
                        logFile.writeText(AppLog.tailFile(logFile, 1500).joinToString("\n") + "\n")
                        offset = 0
                        continue
                    }
                    if (len > offset) {
                        RandomAccessFile(logFile, "r").use { raf ->
                            raf.seek(offset)
                            // At most 256,000 bytes are read per round; a larger backlog is worked
                            // through over successive rounds 2 seconds apart.
                            val chunk = ByteArray(minOf(len - offset, 256_000L).toInt())
                            raf.readFully(chunk)
                            offset += chunk.size
                            for (line in String(chunk).lineSequence()) {
                                val c = Scrubber.classify(line)
                                if (c != null) ErrorReporter.report(c, line)
                            }
                        }
                    }
                    Thread.sleep(2000)
                } catch (_: InterruptedException) {
                    // An interrupt from stopVpn ends the loop; any other error only skips the
                    // round.
                    break
                } catch (_: Throwable) {
                    // 偶发读异常不中断读取
                }
            }
        }, "log-watcher").apply { isDaemon = true; start() }

        health = Thread({
            while (running) {
                try {
                    // RUNNING 时 5 分钟一次，其他状态 10 秒一次；requestProbe() 可提前唤醒
                    val wait = if (state == State.RUNNING) 300_000L else 10_000L
                    synchronized(probeLock) {
                        // A pending request skips the wait; the flag is cleared either way, so one
                        // request gives one probe.
                        if (!probeNow) probeLock.wait(wait)
                        probeNow = false
                    }
                    if (!running) break
                    // Rounds during the start probe loop are skipped so the two never probe at the
                    // same time.
                    if (startPhase) continue
                    // A 1.5-second pause precedes every probe, requested ones included.
                    Thread.sleep(1500)
                    applyProbe(runProbe(), initial = false)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Throwable) {
                    // 探测自身出错只丢本轮，不影响已建立的隧道
                }
            }
        }, "health").apply { isDaemon = true; start() }
    }

    /**
     * Synchronized, so concurrent stops run one after another; a second call finds the threads
     * interrupted and the TUN and server already null.
     */
    @Synchronized
    private fun stopVpn(msg: String, keepForeground: Boolean = false) {
        // A start still setting up finishes first, so the core and TUN it opens are closed here too.
        setUp.withLock {}
        // Cleared first so the watcher and health loops exit; a start still probing exits once
        // commandServer is cleared below.
        running = false
        ErrorReporter.tunnelPort = 0
        clashPort = 0; clashSecret = ""
        watcher?.interrupt()
        health?.interrupt()
        // The TUN descriptor is closed before the core service and server, and each close is
        // wrapped so one failure does not skip the rest.
        runCatching { tunFd?.close() }; tunFd = null
        runCatching { commandServer?.closeService() }
        runCatching { commandServer?.close() }
        commandServer = null
        runCatching { monitor.stop() }
        latencyMs = -1; exitIp = ""; connectedSince = 0 // 清空会话状态
        // On a restart the foreground notification and the service stay alive; otherwise the
        // notification is removed and the service stops itself.
        if (keepForeground) setState(State.STOPPED, msg)
        else {
            stopForeground(STOP_FOREGROUND_REMOVE)
            setState(State.STOPPED, msg)
            stopSelf()
        }
    }

    override fun onRevoke() {
        stopVpn("被系统或其他 VPN 应用断开")
    }

    override fun onDestroy() {
        // Stops only when a session is marked running, so a stop that already ran is not repeated.
        if (running) stopVpn("服务已结束")
        super.onDestroy()
    }

    // ---------- sing-box CommandServerHandler ----------

    override fun serviceStop() {
        // Called by the core; stopVpn runs on a new thread because it may block on the setUp lock
        // and it closes the core itself.
        Thread({ stopVpn("内核已停止") }).start()
    }

    override fun serviceReload() {}

    override fun getSystemProxyStatus(): SystemProxyStatus = SystemProxyStatus()

    override fun setSystemProxyEnabled(enabled: Boolean) {}

    override fun writeDebugMessage(message: String) {}

    // ---------- sing-box PlatformInterface（Android 只实现必需项） ----------

    override fun autoDetectInterfaceControl(fd: Int) {
        // Protects the core's outbound sockets so they bypass the tunnel.
        protect(fd)
    }

    /**
     * Uses procfs only below Android 10.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    /**
     * Builds the tunnel from the core's options and returns the raw descriptor number; the
     * ParcelFileDescriptor is kept in tunFd so stopVpn can close it.
     */
    override fun openTun(options: TunOptions): Int {
        // A non-null intent from prepare means VPN consent is not granted.
        if (prepare(this) != null) error("android: missing VPN permission")
        val builder = Builder()
            .setSession("IdealVPN")
            .setMtu(options.mtu)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)

        val inet4 = options.inet4Address
        while (inet4.hasNext()) inet4.next().let { builder.addAddress(it.address(), it.prefix()) }
        // IPv6 routes are added only when the core supplied at least one IPv6 address.
        var hasV6 = false
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            hasV6 = true
            inet6.next().let { builder.addAddress(it.address(), it.prefix()) }
        }

        // Without autoRoute the tunnel gets only its addresses and MTU: no DNS servers, routes or
        // per-app rules.
        if (options.autoRoute) {
            // 读取内核给出的 DNS 地址；读取失败或没有时改用 172.19.0.2
            var dnsAdded = 0
            try {
                val dns = options.dnsServerAddress
                while (dns.hasNext()) { builder.addDnsServer(dns.next()); dnsAdded++ }
            } catch (t: Throwable) {
                AppLog.i("TUN：读取 DNS 地址失败 ${t.javaClass.simpleName}，改用 172.19.0.2")
            }
            if (dnsAdded == 0) builder.addDnsServer("172.19.0.2")
            val r4 = options.inet4RouteRange
            // An empty IPv4 route list falls back to the default route; the IPv6 branch does the
            // same with "::/0".
            if (r4.hasNext()) {
                while (r4.hasNext()) r4.next().let { builder.addRoute(it.address(), it.prefix()) }
            } else builder.addRoute("0.0.0.0", 0)
            if (hasV6) {
                val r6 = options.inet6RouteRange
                if (r6.hasNext()) {
                    while (r6.hasNext()) r6.next().let { builder.addRoute(it.address(), it.prefix()) }
                } else builder.addRoute("::", 0)
            }
            val include = options.includePackage
            // Each package is wrapped separately, so a name the builder rejects is skipped without
            // aborting the rest.
            while (include.hasNext()) runCatching { builder.addAllowedApplication(include.next()) }
            val exclude = options.excludePackage
            while (exclude.hasNext()) runCatching { builder.addDisallowedApplication(exclude.next()) }
        }

        val pfd = builder.establish()
            ?: error("android: VPN not prepared or revoked")
        AppLog.i("TUN：已建立（MTU ${options.mtu}，IPv6 ${if (hasV6) "经隧道" else "已屏蔽"}）")
        // Kept so stopVpn can close the tunnel; the number returned is that same descriptor's fd.
        tunFd = pfd
        return pfd.fd
    }

    /**
     * The core is told to use platform auto-detect and no bridge or shell; these unsupported hooks
     * throw if called.
     */
    override fun findConnectionOwner(
        ipProtocol: Int, sourceAddress: String, sourcePort: Int,
        destinationAddress: String, destinationPort: Int,
    ): ConnectionOwner = throw IllegalStateException("not supported")

    /**
     * Forwards the core's listener to the network monitor; closing clears it with null.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitor.setListener(listener)
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        monitor.setListener(null)
    }

    /**
     * Reports every non-VPN network that has link properties, capabilities and a matching Java
     * interface; networks failing any of these are skipped.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(ConnectivityManager::class.java)
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        val allJavaIfaces = runCatching { Collections.list(NetworkInterface.getNetworkInterfaces()) }
            .getOrDefault(emptyList())
        for (network in cm.allNetworks) {
            val lp = cm.getLinkProperties(network) ?: continue
            val caps = cm.getNetworkCapabilities(network) ?: continue
            // VPN transports are skipped so the core never treats its own tunnel as an underlying
            // network.
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val nif = allJavaIfaces.find { it.name == lp.interfaceName }
                ?: runCatching { NetworkInterface.getByName(lp.interfaceName) }.getOrNull()
                ?: continue
            val iface = io.nekohasekai.libbox.NetworkInterface().apply {
                name = lp.interfaceName
                index = nif.index
                // Reading the MTU can throw; the field then keeps its default.
                runCatching { mtu = nif.mtu }
                dnsServer = StrIter(lp.dnsServers.mapNotNull { it.hostAddress }.iterator())
                // Gateways come only from default routes, those with prefix length 0.
                gateway = StrIter(
                    lp.routes.filter { route -> route.destination.prefixLength == 0 }
                        .mapNotNull { it.gateway?.hostAddress }.iterator(),
                )
                // The scope suffix is dropped, so "fe80::1%wlan0" with prefix 64 becomes
                // "fe80::1/64".
                addresses = StrIter(
                    nif.interfaceAddresses.map { "${it.address.hostAddress?.substringBefore('%') ?: ""}/${it.networkPrefixLength.toInt()}" }.iterator(),
                )
                // 接口类型：0=Wi-Fi，1=蜂窝，2=以太网，3=其他
                type = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                // 有 INTERNET 能力即视为已启用，否则看接口本身是否 up
                var flags = 0
                // The INTERNET capability alone is enough to mark the interface up and running,
                // even when the interface reports down.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) || runCatching { nif.isUp }.getOrDefault(false)) {
                    flags = OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (nif.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (nif.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (nif.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                setFlags(flags)
                // Metered unless the network has the NOT_METERED capability.
                metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
            result.add(iface)
        }
        return IfIter(result.iterator())
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): WIFIState? = null

    override fun clearDNSCache() {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    override fun localDNSTransport(): LocalDNSTransport? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    // Android 端不提供 bridge/shell 等能力
    override fun usePlatformBridge(): Boolean = false

    override fun usePlatformShell(): Boolean = false

    override fun createBridge(options: BridgeOptions): BridgeSession = throw IllegalStateException("not supported")

    override fun openShellSession(user: PlatformUser, command: String, environ: StringIterator, term: String?, rows: Int, cols: Int): ShellSession = throw IllegalStateException("not supported")

    override fun lookupUser(username: String?): PlatformUser = throw IllegalStateException("not supported")

    override fun triggerNativeCrash() {}

    override fun lookupSFTPServer(): String = throw IllegalStateException("not supported")

    override fun readSystemSSHHostKey(): String = throw IllegalStateException("not supported")

    override fun connectSSHAgent(): Int = -1

    override fun tailscaleHostname(): String = "brarirex-android"

    override fun registerMyInterface(name: String) {}

    override fun startNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun closeNeighborMonitor(listener: NeighborUpdateListener) {}

    override fun checkPlatformShell() = throw IllegalStateException("not supported")

    override fun cancelNotification(identifier: String, typeID: Int) {}

    private class IfIter(private val it: Iterator<io.nekohasekai.libbox.NetworkInterface>) : NetworkInterfaceIterator {
        override fun hasNext() = it.hasNext()
        override fun next() = it.next()
    }

    /**
     * Adapts a Kotlin iterator to libbox's StringIterator; len always reports 0.
     */
    private class StrIter(private val src: Iterator<String>) : StringIterator {
        override fun hasNext() = src.hasNext()
        override fun next() = src.next()
        override fun len() = 0
    }

    companion object {
        const val ACTION_START = "com.brarirex.vpn.START"
        const val ACTION_RESTART = "com.brarirex.vpn.RESTART"
        const val ACTION_STOP = "com.brarirex.vpn.STOP"
        const val ACTION_PROBE = "com.brarirex.vpn.PROBE"
        private const val CHANNEL = "vpn"
        private const val NOTIFY_ID = 1
        private const val START_PROBE_DEADLINE_MS = 30_000L

        enum class State { STOPPED, STARTING, RUNNING, DEGRADED }

        /**
         * Only setState writes this, so every change notifies the listeners.
         */
        @Volatile var state = State.STOPPED
            private set
        @Volatile var lastMessage = ""
        /** 最近一次探测的延迟（ms），未连接为 -1。 */
        @Volatile var latencyMs = -1L
        /** 经 VPN 取到的出口 IP，每次会话取一次，未连接为空。 */
        @Volatile var exitIp = ""
        /** 当前连上的节点标签（给 UI 显示） */
        @Volatile var profileLabel = ""
        /** 当前底层网络的描述 */
        @Volatile var networkLabel = ""
        /** 当前会话 clash API 的密钥，停止时清空 */
        @Volatile var clashSecret = ""
        /** 当前会话 clash API 的端口，停止时为 0 */
        @Volatile var clashPort = 0
        /**
         * Millisecond timestamp of the first healthy probe in the session; 0 while not connected
         * or degraded.
         */
        @Volatile var connectedSince = 0L
        /** 最近一次探测结果 */
        @Volatile var lastProbe: ProbeResult? = null
        /** 最近一次探测的时间 */
        @Volatile var lastProbeAt = 0L

        /**
         * A set, so adding the same lambda instance twice registers it once.
         */
        private val listeners = mutableSetOf<() -> Unit>()
        fun addListener(l: () -> Unit): Boolean = synchronized(listeners) { listeners.add(l) }
        fun removeListener(l: () -> Unit): Boolean = synchronized(listeners) { listeners.remove(l) }
        private fun notifyListeners() {
            // Listeners run on the calling thread over a snapshot, so one may add or remove
            // listeners during a callback, and an exception from one does not stop the others.
            val snap = synchronized(listeners) { listeners.toList() }
            for (l in snap) runCatching { l() }
        }

        /**
         * Listeners are notified on every call, even when neither state nor message changed, so
         * latency and probe fields refresh in the UI each round.
         */
        private fun setState(s: State, msg: String) {
            val oldState = state; val oldMessage = lastMessage
            state = s; lastMessage = msg
            if (oldState != s || oldMessage != msg) {
                // 仅状态或文案变化时记日志，免得探测轮轮刷屏
                AppLog.i("状态：${s.name}" + if (msg.isNotEmpty()) " · $msg" else "")
            }
            notifyListeners()
        }
    }
}
