/*
 * Keeps a bounded queue of scrubbed error reports on disk and posts them through the running
 * tunnel's local proxy. report hands the work to a single daemon worker thread. enqueueNow builds
 * a JSON body, removes secrets from every stored profile plus [secrets], and appends the result as
 * one line. flushAsync later reads the queue, sends each line, and rewrites the file without the
 * lines that got a 2xx answer. The file is read and rewritten only inside synchronized(this), so
 * an append and a flush's removal cannot overwrite each other. Until init has run, ctx is null,
 * and nothing is queued or sent.
 */
package com.brarirex.vpn

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 错误上报：报告脱敏后排入 files/reports.jsonl（每行一条），隧道可用时经本地 mixed 入站发往 report_url。
 */
object ErrorReporter {
    /**
     * Only the newest 50 lines are kept. When a 51st line is appended, takeLast drops the oldest
     * one.
     */
    private const val MAX_QUEUED = 50
    /**
     * Number of app log lines attached under the detail.
     */
    private const val TAIL_LINES = 40

    @Volatile
    private var ctx: Context? = null
    @Volatile
    private var core = "unknown"
    /** Writes and flushes run one at a time, off the caller's thread. */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "error-reporter").apply { isDaemon = true } }

    /** Extra strings to scrub (tunnel password, clash secret), set by [VpnBoxService]. */
    @Volatile var secrets: List<String> = emptyList()
    @Volatile var tunnelUser = ""
    @Volatile var tunnelPass = ""
    /** Local mixed inbound of the running tunnel; 0 when there is none. */
    @Volatile var tunnelPort = 0

    val coreVersion: String get() = core

    fun init(app: Context) {
        ctx = app.applicationContext ?: app
    }

    fun setCoreVersion(v: String) {
        core = v
    }

    /** Queues a report when reporting is on; sending waits for [flushAsync]. */
    fun report(category: String, detail: String) {
        // Checked here too, so a disabled reporter submits no work to the worker. A missing
        // context counts as disabled.
        if (ctx?.let { Prefs.reportingEnabled(it) } != true) return
        worker.execute { enqueueNow(category, detail) }
    }

    /** The same report, written on the caller's thread; sends nothing. */
    fun enqueueNow(category: String, detail: String) {
        val c = ctx ?: return
        if (!Prefs.reportingEnabled(c)) return
        // Secrets from all saved profiles plus the session's list, so that both kinds are scrubbed
        // from the detail and from the log tail.
        val all = Prefs.profiles(c).flatMap { it.profile.secrets() } + secrets
        val body = JSONObject()
            .put("category", category)
            .put("detail", Scrubber.attachTail(Scrubber.scrub(detail, all), AppLog.tail(TAIL_LINES), all))
            .put("install_id", Prefs.installId(c))
            .put("app_version", "1.2.1 (4)")
            .put("core_version", core)
            .put("android", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("model", Build.MODEL)
            .put("time", System.currentTimeMillis())
        // Read, append and rewrite all happen under the object's lock. With 50 lines already
        // queued, the new line pushes out the oldest.
        synchronized(this) { write((read() + body.toString()).takeLast(MAX_QUEUED)) }
    }

    /** Sends the queue through the tunnel's proxy; only reports answered with 2xx leave it. */
    fun flushAsync() {
        worker.execute {
            val c = ctx ?: return@execute
            val port = tunnelPort
            // With no running tunnel there is nowhere to send, so the queue is left for a later
            // flush.
            if (port == 0) return@execute
            val url = URL(c.getString(R.string.report_url))
            // The read holds the lock but sending does not, so slow sends do not block enqueueNow.
            // Reports added in the meantime survive, because the removal re-reads the file and
            // filters out only the lines that were sent.
            val sent = synchronized(this) { read() }.filter { send(url, port, it) }.toSet()
            if (sent.isNotEmpty()) synchronized(this) { write(read().filter { it !in sent }) }
        }
    }

    /**
     * Speaks plain HTTP/1.1 to the local proxy, using an absolute-form request line and Basic
     * proxy credentials. Any exception, timeout or non-2xx status gives false, and the report
     * stays queued.
     */
    private fun send(url: URL, port: Int, body: String): Boolean = runCatching {
        Socket().use { s ->
            s.connect(InetSocketAddress("127.0.0.1", port), 6000)
            s.soTimeout = 15000
            // The credentials are read at send time, so a restarted tunnel's new user and password
            // apply to reports that were already queued.
            val auth = Base64.encodeToString("$tunnelUser:$tunnelPass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            val bytes = body.toByteArray(Charsets.UTF_8)
            s.getOutputStream().write(
                ("POST $url HTTP/1.1\r\nHost: ${url.authority}\r\nProxy-Authorization: Basic $auth\r\n" +
                    "Content-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n")
                    .toByteArray(Charsets.UTF_8) + bytes,
            )
            // Only the status line is read. For "HTTP/1.1 204 No Content", the second
            // space-separated field, 204, is in range. An empty reply gives null, and so false.
            val status = s.getInputStream().bufferedReader(Charsets.UTF_8).readLine().orEmpty()
            status.split(' ').getOrNull(1)?.toIntOrNull() in 200..299
        }
    }.getOrDefault(false)

    private fun queueFile(): File? = ctx?.let { File(it.filesDir, "reports.jsonl") }

    private fun read(): List<String> =
        queueFile()?.takeIf { it.exists() }?.readLines()?.filter { it.isNotBlank() } ?: emptyList()

    private fun write(lines: List<String>) {
        // Every line ends with a newline, so an empty list writes an empty file.
        queueFile()?.writeText(lines.joinToString("") { "$it\n" })
    }
}
