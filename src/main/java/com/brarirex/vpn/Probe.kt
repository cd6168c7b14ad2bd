package com.brarirex.vpn

import android.util.Base64
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

/**
 * Доступность узлов (ядро / заграница / КНР).
 *
 *   • ядро   — HTTP-запрос через локальный прокси с Basic-авторизацией
 *   • зарубеж — прямой сокет до зарубежного хоста (TCP/80 + проверка HTTP-статуса)
 *   • КНР    — прямой сокет по списку [CN_TARGETS], до первого успешного
 * Всё сырыми сокетами — чтобы видеть настоящие ошибки.
 */
object Probe {
    /** Хост для зарубежного пробива. */
    const val FOREIGN_HOST = "connectivitycheck.gstatic.com"

    /** Путь для зарубежного пробива. */
    const val FOREIGN_PATH = "/generate_204"

    private const val CONNECT_MS = 6000
    private const val READ_MS = 8000

    /** (host, path) для прямого КНР-пробива; перебираются до первого успешного. */
    val CN_TARGETS = listOf("connect.rom.miui.com" to "/generate_204", "www.baidu.com" to "/")

    class Result(val ok: Boolean, val ms: Long, val error: String, val body: String = "")

    /**
     * Доступен ли хост по прямому сокету (сырой TCP/80 + проверка HTTP-статуса).
     * Ошибка сокращается через [Diagnosis].
     */
    fun viaTun(host: String, path: String): Result {
        val t = System.nanoTime()
        return try {
            // Только IPv4-адрес.
            val addr = InetAddress.getAllByName(host).firstOrNull { it is Inet4Address }
                ?: throw UnknownHostException("")
            Socket().use { s ->
                s.connect(InetSocketAddress(addr, 80), CONNECT_MS)
                s.soTimeout = READ_MS
                s.getOutputStream().write(
                    ("GET $path HTTP/1.1\r\nHost: $host\r\nUser-Agent: IdealVPN-probe\r\n" +
                        "Connection: close\r\n\r\n").toByteArray()
                )
                val line = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8), 8192).readLine()
                    ?: throw IOException("HTTP no response")
                val code = line.split(' ').getOrNull(1)?.toIntOrNull()
                    ?: throw IOException("HTTP bad response")
                // «Доступен» только при 2xx/3xx-ответе.
                if (code !in 200..399) throw IOException("HTTP $code")
                Result(true, (System.nanoTime() - t) / 1_000_000, "")
            }
        } catch (e: Throwable) { Result(false, -1, Diagnosis.shortError(e)) }
    }

    /**
     * HTTP-запрос GET http://[host][path] через локальный прокси на порту [port] с Basic-авторизацией
     * ([user]:[pass]). Успех = 2xx/3xx. При [wantBody]=true тело ответа (до 64 символов) отдаётся
     * вызывающему. Ошибки сокращаются через [Diagnosis].
     */
    fun viaProxy(port: Int, user: String, pass: String,
                 host: String, path: String, wantBody: Boolean = false): Result {
        val t = System.nanoTime()
        return try {
            Socket().use { s ->
                s.connect(InetSocketAddress("127.0.0.1", port), CONNECT_MS)
                s.soTimeout = READ_MS
                // Явно UTF-8, не кодировку платформы.
                val auth = Base64.encodeToString("$user:$pass".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                val line = "GET http://$host$path HTTP/1.1\r\nHost: $host\r\n" +
                    "User-Agent: IdealVPN-probe\r\nProxy-Authorization: Basic $auth\r\n" +
                    "Connection: close\r\n\r\n"
                s.getOutputStream().write(line.toByteArray(Charsets.UTF_8))
                val br = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8), 8192)
                val status = br.readLine() ?: throw IOException("HTTP no response")
                val code = status.split(' ').getOrNull(1)?.toIntOrNull() ?: throw IOException("HTTP bad response")
                // Успех = 2xx/3xx.
                if (code !in 200..399) throw IOException("HTTP $code")
                // Опциональное тело: после пустой строки заголовков, короткий префикс.
                var body = ""
                if (wantBody) {
                    while (true) {
                        val h = br.readLine() ?: break
                        if (h.isEmpty()) break
                    }
                    body = br.readText().trim().take(64)
                }
                Result(true, (System.nanoTime() - t) / 1_000_000, "", body)
            }
        } catch (e: Throwable) { Result(false, -1, Diagnosis.shortError(e)) }
    }

    /** Полная проба: ядро через прокси на [port], зарубеж и КНР прямыми сокетами. */
    fun full(port: Int, user: String, pass: String): ProbeResult {
        val core = viaProxy(port, user, pass, FOREIGN_HOST, FOREIGN_PATH)
        val foreign = viaTun(FOREIGN_HOST, FOREIGN_PATH)
        var cn = Result(false, -1, "")
        for ((h, p) in CN_TARGETS) { cn = viaTun(h, p); if (cn.ok) break }
        return ProbeResult(core.ok, foreign.ok, cn.ok, if (foreign.ok) foreign.ms else -1,
            core.error, foreign.error, cn.error)
    }

    /**
     * IPv4 выхода через прокси: тело ответа api.ipify.org, запрошенное через [viaProxy].
     * null — недоступно / не IPv4.
     */
    fun exitIp(port: Int, user: String, pass: String): String? {
        val r = viaProxy(port, user, pass, "api.ipify.org", "/", wantBody = true)
        return r.body.takeIf { r.ok && ipv4Re.matches(it) }
    }

    private val ipv4Re = "\\d{1,3}(\\.\\d{1,3}){3}".toRegex()
}
