package com.brarirex.vpn

/**
 * Pure (android-free) PII scrubbing + ERROR/WARN classification for VPN error reports.
 */
object Scrubber {
    const val MAX_DETAIL_BYTES = 4096
    const val MAX_REPORT_DETAIL_BYTES = 8000
    const val TAIL_HEADER = "\n--- 最近日志 ---\n"

    private val uuid = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    // A standalone 43-character base64url run (key-shaped token).
    private val key43 = Regex("(?<![A-Za-z0-9_-])[A-Za-z0-9_-]{43}(?![A-Za-z0-9_-])")
    private val clock = Regex("\\d{1,2}:\\d{2}:\\d{2}")
    private val ipv4 = Regex("\\b(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}\\.\\d{1,3}\\b")
    private val ipv6 = Regex("\\b([0-9a-fA-F]{1,4}):([0-9a-fA-F]{1,4}):[0-9a-fA-F:]{2,}\\b")
    private val dest = Regex("(connection (?:to|from) |lookup |exchange failed for |exchange )([A-Za-z0-9._-]+\\.[A-Za-z]{2,})")
    private val userPass = Regex("(?i)(password|passwd|token|secret|uuid|short_id|public_key|private_key)([\"'=: ]+)[^\\s\"',}]+")

    /** Redacts known secrets, UUIDs, keys, credentials, IPs and hosts, then caps at [MAX_DETAIL_BYTES]. */
    fun scrub(input: String, secrets: List<String> = emptyList()): String {
        var s = input
        for (secret in secrets) {
            // Exact secrets go first, before the patterns below rewrite their text; values under 4
            // characters are never replaced.
            if (secret.length >= 4) s = s.replace(secret, "<redacted>")
        }
        s = uuid.replace(s, "<uuid>")
        s = key43.replace(s, "<key>")
        s = userPass.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}<redacted>" }
        s = ipv4.replace(s) { "${it.groupValues[1]}.${it.groupValues[2]}.x.x" }
        // Clock times such as 12:34:56 also fit the IPv6 pattern, so an exact time match is left
        // as is.
        s = ipv6.replace(s) { m -> if (clock.matches(m.value)) m.value else "${m.groupValues[1]}:${m.groupValues[2]}::x" }
        s = dest.replace(s) { "${it.groupValues[1]}<host>" }
        return truncateUtf8(s, MAX_DETAIL_BYTES)
    }

    /**
     * Append ONLY the SCRUBBED tail of `lines` (most-recent first preference, OLDEST
     * DROPPED first) to `detail` -- never a raw tail -- under one whole-report cap
     * [MAX_REPORT_DETAIL_BYTES].
     */
    fun attachTail(detail: String, lines: List<String>, secrets: List<String> = emptyList()): String {
        if (lines.isEmpty()) return detail
        // Bytes are measured in UTF-8 because the header holds multi-byte characters.
        val budget = MAX_REPORT_DETAIL_BYTES - detail.toByteArray(Charsets.UTF_8).size -
            TAIL_HEADER.toByteArray(Charsets.UTF_8).size
        if (budget <= 0) return detail

        val kept = ArrayDeque<String>()
        var total = 0
        for (raw in lines.asReversed()) { // iterate MOST-RECENT FIRST
            val safe = scrub(raw, secrets)
            // The +1 counts the joining newline; only n-1 are joined, so the sum overcounts by one
            // and stays within budget.
            val bytes = safe.toByteArray(Charsets.UTF_8).size + 1
            // Stop rather than skip, so the kept tail stays contiguous up to the newest line.
            if (total + bytes > budget) break // oldest dropped
            total += bytes
            // Lines are read newest first, so addFirst restores oldest-to-newest order.
            kept.addFirst(safe)
        }
        if (kept.isEmpty()) return detail
        return detail + TAIL_HEADER + kept.joinToString("\n")
    }

    fun truncateUtf8(s: String, max: Int): String {
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.size <= max) return s
        var end = max
        // never split a UTF-8 multi-byte sequence: back up over continuation bytes
        while (end > 0 && (bytes[end].toInt() and 0xC0) == 0x80) end--
        return String(bytes, 0, end, Charsets.UTF_8)
    }

    /**
     * Maps an ERROR/WARN/FATAL/PANIC log line to a failure category.
     * Returns null for untracked lines.
     */
    fun classify(line: String): String? {
        val s = line.lowercase()
        if (!s.contains("error") && !s.contains("fatal") && !s.contains("warn") && !s.contains("panic")) {
            return null
        }
        // These DNS EOF lines are untracked even when they contain "error".
        if (s.contains("process dns packet: unexpected eof") ||
            s.contains("process dns packet: eof")
        ) {
            return null
        }
        // The first matching branch wins, so a panic line that mentions reality is still "crash".
        return when {
            s.contains("panic:") || s.contains("fatal error:") -> "crash"
            s.contains("reality verification failed") ||
                (s.contains("reality") && s.contains("handshake")) -> "reality_handshake_fail"
            s.contains("rule-set") &&
                (s.contains("fetch") || s.contains("initial") || s.contains("load")
                    || s.contains("decode") || s.contains("update")) -> "ruleset_load_fail"
            (s.contains("dns: ") &&
                (s.contains("exchange failed") || s.contains("lookup failed"))) ||
                s.contains("router: ") -> "routing_fail"
            s.contains("outbound/vless[proxy]") &&
                (s.contains("dial") || s.contains("timeout") || s.contains("refused") ||
                    s.contains("unreachable") || s.contains("reset")) -> "connect_fail"
            else -> null
        }
    }
}
