/*
 * Tracks a usable non-VPN default network and reports its interface name and index to a libbox
 * listener. start() seeds defaultNetwork at once, then registers a callback whose events run on a
 * private handler thread. Each event updates defaultNetwork and calls notifyListener, which posts
 * push() to that thread and, on a switch or loss, then calls onChange with the description push
 * just stored. setListener pushes immediately on the caller's thread. stop() unregisters the
 * callback, drops the listener and quits the thread; because callback is reset to null, start()
 * may be called again afterwards.
 */
package com.brarirex.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.NetworkInterface

/**
 * 网络监听：跟踪默认网络，把当前默认网卡推给 libbox 的 InterfaceUpdateListener。
 *
 * - notifyListener：在监听线程上重新推送默认网卡。
 * - onChange：仅在默认网络切换或丢失时触发，属性变化不触发。
 */
class NetworkMonitor(ctx: Context) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    /**
     * A non-null callback marks the monitor as started, so a repeated start() does nothing.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null

    /**
     * Volatile because the callback thread writes it while push and outside callers read it.
     */
    @Volatile var defaultNetwork: Network? = null
        private set

    @Volatile private var listener: InterfaceUpdateListener? = null

    /** 切换/失去默认网络时回调（参数为最近一次推送的网络描述）。 */
    @Volatile var onChange: ((String) -> Unit)? = null

    /** 可用网络：不是 VPN（含自身 TUN），且具备 INTERNET 能力。 */
    private fun Network.usable(): Boolean {
        // A network with no capabilities, for example one already gone, counts as unusable.
        val c = cm.getNetworkCapabilities(this) ?: return false
        return !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
            c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    fun start() {
        if (callback != null) return
        val t = HandlerThread("net-monitor").apply { start() }
        thread = t
        val h = Handler(t.looper).also { handler = it }
        // 初始默认网络（立即取一次，别等 callback）
        defaultNetwork = cm.activeNetwork?.takeIf { it.usable() }
            ?: cm.allNetworks.firstOrNull { it.usable() }
        AppLog.i("网络：初始默认网络 ${describe(defaultNetwork)}")

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // When the first callback reports the already seeded network, switched is false,
                // so onChange does not fire.
                val switched = defaultNetwork != network
                if (switched) AppLog.i("网络：切换到 ${describe(network)}")
                defaultNetwork = network
                notifyListener(switched)
            }

            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                if (defaultNetwork == network) notifyListener(switched = false)
            }

            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                if (defaultNetwork == network) notifyListener(switched = false)
            }

            override fun onLost(network: Network) {
                // Losing a non-default network is ignored; losing the default clears it and counts
                // as a switch, so the listener receives an empty interface.
                if (defaultNetwork == network) {
                    AppLog.i("网络：默认网络断开 ${describe(network)}")
                    defaultNetwork = null
                    notifyListener(switched = true)
                }
            }
        }
        callback = cb
        // 请求具备 INTERNET、不受限且不是 VPN 的网络
        val req = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        try {
            // Only API 28 and newer pass req; older levels follow the system default network
            // instead. Below API 26, no handler is given, so callbacks run off the monitor thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                cm.registerBestMatchingNetworkCallback(req, cb, h)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                cm.requestNetwork(req, cb, h)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cm.registerDefaultNetworkCallback(cb, h)
            } else {
                cm.registerDefaultNetworkCallback(cb)
            }
        } catch (t: Throwable) {
            AppLog.i("网络：注册网络监听失败 ${t.javaClass.simpleName}")
            // The fallback registration takes no handler, and any failure it raises is ignored.
            runCatching { cm.registerNetworkCallback(req, cb) }
        }
    }

    fun stop() {
        // runCatching covers unregistering a callback the system never accepted, which throws.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
        listener = null
        thread?.quitSafely()
        thread = null
        handler = null
    }

    fun setListener(l: InterfaceUpdateListener?) {
        listener = l
        // Runs on the caller's thread and may block for about 2 seconds in push's retry loop.
        if (l != null) push(l)
    }

    private fun notifyListener(switched: Boolean) {
        // Without a listener, nothing is queued and onChange is skipped as well.
        val l = listener ?: return
        val h = handler
        val run = Runnable {
            push(l)
            if (switched) runCatching { onChange?.invoke(lastDescription) }
        }
        // After stop() the handler is null, so the runnable runs inline on the calling thread.
        if (h != null) h.post(run) else run.run()
    }

    /** 最近一次推送的默认网络描述。 */
    @Volatile var lastDescription: String = "未知"
        private set

    private fun push(l: InterfaceUpdateListener) {
        // Taken once, so retries keep checking the same network even if a callback replaces it.
        val net = defaultNetwork
        if (net == null) {
            // 无默认网络：推送空网卡
            lastDescription = "无网络"
            runCatching { l.updateDefaultInterface("", -1, false, false) }
            return
        }
        // 接口名/索引可能尚未就绪，最多重试 2 秒
        repeat(20) {
            val name = cm.getLinkProperties(net)?.interfaceName
            val index = name?.let { n -> runCatching { NetworkInterface.getByName(n)?.index }.getOrNull() }
            // An index of 0 or a failed lookup counts as not ready and triggers another try.
            if (name != null && index != null && index > 0) {
                val expensive = cm.getNetworkCapabilities(net)?.let {
                    // Expensive means the network lacks NOT_METERED; missing capabilities give
                    // false.
                    !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                } ?: false
                lastDescription = describe(net)
                runCatching { l.updateDefaultInterface(name, index, expensive, false) }
                    .onFailure { AppLog.i("网络：内核更新默认网卡失败 ${it.javaClass.simpleName}") }
                return
            }
            Thread.sleep(100)
        }
        // On timeout the listener is not called, and lastDescription keeps its previous value.
        AppLog.i("网络：无法获取默认网卡（2 秒内没有接口名/索引）")
    }

    fun describe(n: Network?): String {
        if (n == null) return "无"
        val caps = cm.getNetworkCapabilities(n)
        // Wi-Fi is checked first, so a network with both Wi-Fi and cellular transports is labelled
        // Wi-Fi; for example, Wi-Fi on wlan0 gives "Wi-Fi(wlan0)".
        val type = when {
            caps == null -> "未知"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "移动数据"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "以太网"
            else -> "其他"
        }
        val name = cm.getLinkProperties(n)?.interfaceName ?: "?"
        return "$type($name)"
    }
}
