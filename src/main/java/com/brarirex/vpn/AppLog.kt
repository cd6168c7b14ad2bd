/*
 * Appends timestamped lines to app.log in the directory given to init, and reads back the newest
 * lines. Writes are synchronized and trimmed once the file grows past MAX_BYTES. Messages sent
 * before init are silently dropped.
 */
package com.brarirex.vpn

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tiny file logger for the app process.
 */
object AppLog {
    private const val MAX_BYTES = 256_000L

    @Volatile
    private var file: File? = null
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun init(dir: File) {
        file = File(dir, "app.log")
    }

    @Synchronized
    fun i(msg: String) {
        val f = file ?: return
        runCatching {
            // keep it bounded: drop the oldest half when too large
            if (f.length() > MAX_BYTES) {
                // For a 300,000-byte file this keeps the last 128,000 characters, then the new
                // line is appended. Any I/O error here is swallowed.
                val keep = f.readText().takeLast((MAX_BYTES / 2).toInt())
                f.writeText(keep)
            }
            f.appendText("${fmt.format(Date())} $msg\n")
        }
    }

    fun tail(maxLines: Int): List<String> = tailFile(file, maxLines)

    fun tailFile(f: File?, maxLines: Int): List<String> {
        if (f == null || !f.exists()) return emptyList()
        return runCatching {
            val len = f.length()
            // Reads at most the last MAX_BYTES bytes, so the first line may be partial. For
            // example, a 300,000-byte file is read from offset 44,000.
            val from = (len - MAX_BYTES).coerceAtLeast(0)
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(from)
                val buf = ByteArray((len - from).toInt())
                raf.readFully(buf)
                String(buf).lines().filter { it.isNotBlank() }.takeLast(maxLines)
            }
        }.getOrDefault(emptyList())
    }
}
