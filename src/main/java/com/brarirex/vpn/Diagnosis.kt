package com.brarirex.vpn

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object Diagnosis {
    fun healthy(r: ProbeResult): Boolean = r.foreign

    /** A human hint; null when everything passes. */
    fun reason(r: ProbeResult): String? = when {
        r.core && r.foreign && r.cn -> null
        r.core && r.foreign && !r.cn ->
            "国外正常，但国内直连检测失败（国内 DNS 223.5.5.5 或本地网络异常）${detail(r.cnError)}"
        !r.core && !r.cn ->
            "本地网络不通或 VPN 通道未生效（服务器和国内网站都连不上）${detail(r.coreError)}"
        !r.core && r.cn ->
            "连不上 VPN 服务器（443 端口超时或被阻断；国内直连正常）${detail(r.coreError)}"
        r.core && !r.foreign && r.cn ->
            "服务器可达，但国外网站经 VPN 不通（节点出口或 REALITY 配置异常）" + detail(r.foreignError)
        else ->
            "服务器可达，但国内外网站都不通（DNS 或本地路由异常）" + detail(r.foreignError)
    }

    /** Appended to a failing reason; empty when there is no captured error. */
    private fun detail(e: String): String = if (e.isEmpty()) "" else "：" + e

    /** A short, human reason for a throw; HTTP messages are scrubbed. */
    fun shortError(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "超时"
        is UnknownHostException -> "域名解析失败"
        is ConnectException -> "连接被拒绝/不可达"
        is NoRouteToHostException -> "无路由到主机"
        else -> if (t.message?.contains("HTTP", true) == true) {
            Scrubber.scrub(t.message ?: t.javaClass.simpleName)
        } else {
            t.javaClass.simpleName
        }
    }
}
