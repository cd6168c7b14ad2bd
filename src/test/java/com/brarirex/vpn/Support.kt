package com.brarirex.vpn

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

/** Test helpers: nodes, waiting, and the host's part (Android delivering service intents). */
const val UUID1 = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0"
const val PBK = "AAECAwQFBgcICQoLDA0ODxAREhMUFRYXGBkaGxwdHh8"
const val SID = "6ba85179e30d4fc2"

fun app(): Application = RuntimeEnvironment.getApplication()

fun link(name: String = "东京", server: String = "203.0.113.7", extra: String = "") =
    "vless://$UUID1@$server:443?security=reality&type=tcp&flow=xtls-rprx-vision&sni=www.apple.com&pbk=$PBK&sid=$SID$extra#$name"

fun saveNode(name: String = "东京", server: String = "203.0.113.7"): String =
    Prefs.addProfile(app(), ConfigGen.parseAny(link(name, server)))

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun waitFor(ms: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        idle()
        Thread.sleep(50)
    }
    idle()
}

/** Plays Android's part for VpnBoxService: one instance, started intents delivered to it. */
class Host {
    val service: VpnBoxService by lazy { Robolectric.buildService(VpnBoxService::class.java).create().get() }

    fun consent(given: Boolean) = ShadowVpnService.setPrepareResult(if (given) null else Intent())

    /** Delivers every intent started so far; returns them. */
    fun deliver(): List<Intent> {
        val sent = mutableListOf<Intent>()
        while (true) {
            val i = shadowOf(app()).nextStartedService ?: break
            sent += i
            service.onStartCommand(i, 0, sent.size)
        }
        return sent
    }

    fun start(action: String = VpnBoxService.ACTION_START) {
        service.onStartCommand(Intent(app(), VpnBoxService::class.java).setAction(action), 0, 1)
    }

    /** Waits for the session's mixed inbound, set once the core runs. */
    fun awaitTunnel() = waitFor(what = "tunnel") { ErrorReporter.tunnelPort != 0 }

    fun stop() {
        if (VpnBoxService.state != VpnBoxService.Companion.State.STOPPED) start(VpnBoxService.ACTION_STOP)
        waitFor(what = "STOPPED") { VpnBoxService.state == VpnBoxService.Companion.State.STOPPED }
    }
}

/** A local HTTP server: /hold answers once [release] counts down, anything else 204 at once. */
class LocalWeb {
    val release = CountDownLatch(1)
    val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = java.util.concurrent.Executors.newCachedThreadPool()
        createContext("/") { ex ->
            if (ex.requestURI.path == "/hold") release.await()
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        start()
    }
    val hostPort get() = "localhost:${server.address.port}"

    fun close() {
        release.countDown()
        server.stop(0)
    }
}

/** The first TextView under [v] whose text is [text]. */
fun findText(v: android.view.View, text: String): android.widget.TextView? = when {
    v is android.widget.TextView && v.text.toString() == text -> v
    v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
    else -> null
}

/** Every text shown under [v], in order; views that are not visible are left out. */
fun texts(v: android.view.View): List<String> = when {
    v.visibility != android.view.View.VISIBLE -> emptyList()
    v is android.widget.TextView -> listOf(v.text.toString())
    v is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}
