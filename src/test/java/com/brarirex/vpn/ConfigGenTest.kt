/*
 * Checks ConfigGen.generate against the app's template.json asset, using one parsed node and a
 * base GenOptions. It also checks the wording Diagnosis gives for each probe outcome. Each test
 * parses the generated text back into JSON and finds outbounds, inbounds, route rules and DNS
 * rules by tag or key. The base options carry report credentials, so the report inbound is present
 * unless a test clears them.
 */
package com.brarirex.vpn

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigGenTest {
    /**
     * Read from the app's own assets, so the test uses the template the app ships with.
     */
    private val template = app().assets.open("template.json").bufferedReader().use { it.readText() }
    private val node = ConfigGen.parseAny(link())
    private val base = GenOptions(ruleSetDir = "/rs", cachePath = "/c.db", reportPort = 1080,
        reportUser = "ruser", reportPass = "rpass")

    private fun gen(o: GenOptions = base, p: Profile = node) = JSONObject(ConfigGen.generate(template, p, o))
    private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
    private fun rules(c: JSONObject) = c.getJSONObject("route").getJSONArray("rules").objs()
    /**
     * Searches the whole serialised config, so a reference to the geosite-cn rule set anywhere, in
     * DNS or in routing, counts.
     */
    private fun usesCn(c: JSONObject) = c.toString().contains("\"geosite-cn\"")

    @Test
    fun smartAndGlobalMode() {
        val smart = gen()
        assertTrue(usesCn(smart))
        // Smart mode has exactly one DNS rule; global mode below has none.
        assertEquals(1, smart.getJSONObject("dns").getJSONArray("rules").length())
        val proxy = smart.getJSONArray("outbounds").objs().first { it.getString("tag") == "proxy" }
        assertEquals("xtls-rprx-vision", proxy.getString("flow"))
        assertEquals(PBK, proxy.getJSONObject("tls").getJSONObject("reality").getString("public_key"))
        // A node given by IP gets an ip_cidr /32 rule for its address. The domain-server test
        // below expects no ip_cidr rule at all.
        assertTrue(rules(smart).any { it.optJSONArray("ip_cidr")?.getString(0) == "203.0.113.7/32" })
        // The second rule_set entry's path is resolved under ruleSetDir, which is /rs here.
        assertEquals("/rs/encrypted-dns.srs",
            smart.getJSONObject("route").getJSONArray("rule_set").getJSONObject(1).getString("path"))

        val global = gen(base.copy(mode = "global"))
        assertFalse(usesCn(global))
        assertEquals(0, global.getJSONObject("dns").getJSONArray("rules").length())
        assertEquals(listOf("encrypted-dns"),
            global.getJSONObject("route").getJSONArray("rule_set").objs().map { it.getString("tag") })
        // An unknown mode is rejected with an exception rather than treated as smart.
        assertThrows(IllegalArgumentException::class.java) { gen(base.copy(mode = "fast")) }
    }

    @Test
    fun bypassPackagesAndDomainServer() {
        // Uses a hostname server, so the direct rule for the server must move from ip_cidr to
        // domain.
        val c = gen(base.copy(bypassPackages = listOf("com.bank")), ConfigGen.parseAny(link(server = "vpn.example.net")))
        // The TUN inbound is the one without a tag.
        val tun = c.getJSONArray("inbounds").objs().first { it.optString("tag") == "" }
        assertEquals("com.bank", tun.getJSONArray("exclude_package").getString(0))
        val direct = rules(c).first { it.has("domain") }
        assertEquals("vpn.example.net", direct.getJSONArray("domain").getString(0))
        assertEquals("direct", direct.getString("outbound"))
        assertFalse(rules(c).any { it.has("ip_cidr") })
    }

    @Test
    fun reportInboundOnlyWhenEnabled() {
        val on = gen().getJSONArray("inbounds").objs().first { it.optString("tag") == "report-in" }
        assertEquals(1080, on.getInt("listen_port"))
        assertEquals("rpass", on.getJSONArray("users").getJSONObject(0).getString("password"))
        // Clearing only the report password is enough to remove the report inbound.
        val off = gen(base.copy(reportPass = ""))
        assertFalse(off.toString().contains("report-in"))
    }

    @Test
    fun clashApiNeedsSecret() {
        val api = gen(base.copy(clashPort = 9090, clashSecret = "s3")).getJSONObject("experimental")
            .getJSONObject("clash_api")
        assertEquals("127.0.0.1:9090", api.getString("external_controller"))
        // A clash port without a secret is refused. With neither port nor secret, no clash_api
        // section is written.
        assertThrows(IllegalArgumentException::class.java) { gen(base.copy(clashPort = 9090)) }
        assertFalse(gen().getJSONObject("experimental").has("clash_api"))
    }

    @Test
    fun diagnosisOfEachProbeCombination() {
        // Every error text is filled in, so each message shows which one Diagnosis picks. A failed
        // cn check after a good foreign check uses cnError; a failed foreign check uses
        // foreignError.
        fun r(core: Boolean, foreign: Boolean, cn: Boolean) =
            Diagnosis.reason(ProbeResult(core, foreign, cn, foreignError = "超时", coreError = "HTTP 502", cnError = "域名解析失败"))
        assertNull(r(true, true, true))
        assertEquals("国外正常，但国内直连检测失败（国内 DNS 223.5.5.5 或本地网络异常）：域名解析失败", r(true, true, false))
        assertEquals("服务器可达，但国外网站经 VPN 不通（节点出口或 REALITY 配置异常）：超时", r(true, false, true))
        assertEquals("服务器可达，但国内外网站都不通（DNS 或本地路由异常）：超时", r(true, false, false))
        // When the core check fails, the message depends only on the cn result, whatever the
        // foreign result is.
        for (foreign in listOf(true, false)) {
            assertTrue(r(false, foreign, false)!!.startsWith("本地网络不通或 VPN 通道未生效"))
            assertTrue(r(false, foreign, true)!!.startsWith("连不上 VPN 服务器"))
        }
        assertEquals("连不上 VPN 服务器（443 端口超时或被阻断；国内直连正常）",
            Diagnosis.reason(ProbeResult(false, false, true)))
        // A passing foreign check counts as healthy even when the other two checks fail.
        assertTrue(Diagnosis.healthy(ProbeResult(false, true, false)))
        assertEquals(listOf("超时", "域名解析失败", "连接被拒绝/不可达", "无路由到主机", "IllegalStateException"),
            listOf(SocketTimeoutException(), UnknownHostException(), ConnectException(), NoRouteToHostException(),
                IllegalStateException()).map { Diagnosis.shortError(it) })
        // IOException messages are passed through with their IPv4 address masked down to the first
        // two octets.
        assertEquals("HTTP 502 from 10.1.x.x", Diagnosis.shortError(java.io.IOException("HTTP 502 from 10.1.2.3")))
    }
}
