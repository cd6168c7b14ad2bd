package com.brarirex.vpn

import java.net.URI
import java.net.URLDecoder
import java.util.Base64
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no mutable state; the regexes and the suffix list are only read, so calls do not depend on
 * each other or on their order.
 */
object ConfigGen {

    const val FIXED_FINGERPRINT = "chrome"
    const val FIXED_FLOW = "xtls-rprx-vision"
    /**
     * MODE_SMART and MODE_GLOBAL are the only GenOptions.mode values generate accepts besides the
     * empty string, which acts like smart.
     */
    const val MODE_SMART  = "smart"
    const val MODE_GLOBAL = "global"

    // Validation patterns for profile fields.
    private val uuidRe = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * Regex.matches must cover the whole string, so this accepts 0 to 16 hex characters in pairs;
     * "abc" fails and "" passes.
     */
    private val shortIdRe = Regex("([0-9a-fA-F]{2}){0,8}")
    /**
     * Dot-separated labels that start and end with a letter or digit and may hold hyphens inside,
     * so "a-b.example" passes and "-a.example" or "a..b" fail.
     */
    private val hostRe = Regex("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*")
    private val ipv4Re = Regex("\\d{1,3}(\\.\\d{1,3}){3}")

    /** SNI suffixes that are refused as REALITY targets. */
    val forbiddenSniSuffixes = listOf(
        "microsoft.com", "windows.com", "windowsupdate.com", "", "office.com", "office365.com", "", "",
        "azure.com", "azureedge.net", "microsoftonline.com", "outlook.com", "skype.com", "",
        "msftconnecttest.com", "msedge.net", "visualstudio.com", "sharepoint.com", "onedrive.com", "msauth.net"
    )

    /** Literal IPv4 or a bare IPv6 literal rather than a DNS name. */
    fun isIp(s: String): Boolean {
        if (ipv4Re.matches(s) && s.split('.').all { it.toInt() in 0..255 }) return true
        // A character check, not a parse: any string with a colon that holds only letters, digits,
        // colons and dots counts as an IPv6 literal.
        if (s.contains(':')) return s.all { it.isLetterOrDigit() || it == ':' || it == '.' }
        return false
    }

    /** Accepts either a vless:// link or a JSON profile. */
    fun parseAny(input: String): Profile {
        val s = input.trim()
        return if (s.startsWith("vless://")) parseVless(s) else parseJson(s)
    }

    fun parseVless(link: String): Profile {
        val uri = try {
            URI(link.trim())
        } catch (e: Exception) {
            throw InvalidProfile("not a vless:// link")
        }
        // A scheme other than exactly "vless" is refused with the same message as an unparsable
        // link.
        if (uri.scheme != "vless") throw InvalidProfile("not a vless:// link")

        val q = mutableMapOf<String, String>()
        // Pairs with no '=' or an empty key (index 0) are skipped, and a repeated key keeps its
        // last value.
        uri.rawQuery?.split('&')?.forEach { kv ->
            val i = kv.indexOf('=')
            if (i > 0) {
                q[URLDecoder.decode(kv.substring(0, i), "UTF-8")] = URLDecoder.decode(kv.substring(i + 1), "UTF-8")
            }
        }
        // The security check needs the exact value "reality"; a missing parameter fails too.
        if (q["security"] != "reality") throw InvalidProfile("security must be reality")
        val type = q["type"]
        // A missing or empty type counts as tcp, and "raw" is accepted as the same transport.
        if (type != null && type != "" && type != "tcp" && type != "raw") {
            throw InvalidProfile("transport must be tcp")
        }
        val flow = q["flow"]
        if (!flow.isNullOrEmpty() && flow != FIXED_FLOW) throw InvalidProfile("flow must be xtls-rprx-vision")
        // URI.port is -1 when the link has no port, so links need an explicit port, unlike JSON
        // profiles, where a missing port becomes 443.
        if (uri.port <= 0) throw InvalidProfile("server port required")
        // URI leaves host null when the authority is not a valid server name, for example when it
        // contains an underscore.
        val host = uri.host ?: throw InvalidProfile("bad server host")
        // IPv6 hosts come bracketed from URI.
        val server = host.removePrefix("[").removeSuffix("]")
        val name = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") } ?: ""
        // The uuid is the raw user-info and is not decoded, so percent-escapes make it fail the
        // UUID check.
        return validate(
            Profile(
                name, server, uri.port, uri.rawUserInfo ?: "",
                q["sni"] ?: "", q["pbk"] ?: "", q["sid"] ?: ""
            )
        )
    }

    fun parseJson(json: String): Profile {
        val o = try {
            JSONObject(json)
        } catch (e: Exception) {
            throw InvalidProfile("bad JSON profile")
        }
        val flow = o.optString("flow", "")
        if (flow.isNotEmpty() && flow != FIXED_FLOW) throw InvalidProfile("flow must be xtls-rprx-vision")
        // Missing fields become "" or 0, so validate reports what is absent, and port 0 turns into
        // 443.
        return validate(
            Profile(
                o.optString("name", ""), o.optString("server", ""), o.optInt("server_port", 0),
                o.optString("uuid", ""), o.optString("server_name", ""),
                o.optString("public_key", ""), o.optString("short_id", "")
            )
        )
    }

    /** Checks every field; a missing port defaults to 443 and the SNI is normalized. */
    fun validate(profile: Profile): Profile {
        // Only 0 means "default"; negative or over-large ports still fail the range check.
        val p = if (profile.serverPort == 0) profile.copy(serverPort = 443) else profile
        if (p.serverPort !in 1..65535) throw InvalidProfile("server_port out of range")
        if (!isIp(p.server) && !hostRe.matches(p.server)) throw InvalidProfile("bad server host")
        if (!uuidRe.matches(p.uuid)) throw InvalidProfile("uuid must be a UUID")
        if (p.serverName.isEmpty()) throw InvalidProfile("server_name (sni) required")
        // Lower-cased with Locale.ROOT and one trailing dot dropped, so "Example.COM." becomes
        // "example.com", which is what the suffix and host checks see.
        val sni = p.serverName.lowercase(Locale.ROOT).removeSuffix(".")
        for (suffix in forbiddenSniSuffixes) {
            // The leading dot keeps whole labels: "login.office.com" is refused, but
            // "notoffice.com" is not.
            if (sni == suffix || sni.endsWith(".$suffix")) {
                throw InvalidProfile("REALITY target is a Microsoft site; refused by policy")
            }
        }
        if (!hostRe.matches(sni)) throw InvalidProfile("bad server_name")
        val key = try {
            // The URL-safe decoder throws on '+' or '/', and that becomes null here so it gives
            // the same error.
            Base64.getUrlDecoder().decode(p.publicKey)
        } catch (e: Exception) {
            null
        }
        // Thirty-two bytes make 43 unpadded characters, so a padded 44-character key is refused
        // even though it decodes to 32 bytes.
        if (key == null || key.size != 32 || p.publicKey.length != 43) {
            throw InvalidProfile("public_key must be a 32-byte base64url X25519 key")
        }
        if (!shortIdRe.matches(p.shortId)) throw InvalidProfile("short_id must be 0-16 hex chars, even length")
        // Returns the port default and the normalized SNI, which generate later writes into
        // tls.server_name.
        return p.copy(serverName = sni)
    }

    /** Fills the sing-box template with the validated profile and the host options. */
    fun generate(
        template: String, profile: Profile, o: GenOptions
    ): String {
        val p = validate(profile)
        // Raises IllegalArgumentException, not InvalidProfile, because these come from the host,
        // not the profile.
        require(o.ruleSetDir.isNotEmpty() && o.cachePath.isNotEmpty()) {
            "ruleSetDir and cachePath required"
        }
        // A malformed template or a missing section ("log", "outbounds", "route", "inbounds",
        // "dns", "experimental") makes the org.json getters throw, with no fallback.
        val v = JSONObject(template)

        // Fill absolute paths and profile values before sing-box reads the config.
        replaceAll(
            v, linkedMapOf(
                "__RULESET_DIR__" to o.ruleSetDir.replace('\\', '/'),
                "__CACHE_PATH__" to o.cachePath.replace('\\', '/'),
                "__SERVER_IP__" to p.server,
                "__SERVER__" to p.server,
                "__UUID__" to p.uuid,
                "__PUBLIC_KEY__" to p.publicKey,
                "__SHORT_ID__" to p.shortId,
                "__REPORT_USER__" to o.reportUser,
                "__REPORT_PASS__" to o.reportPass,
            )
        )

        // Log settings are only overridden when the host supplies them.
        v.getJSONObject("log").apply {
            // Empty strings leave the template's own level and output unchanged.
            if (o.logLevel.isNotEmpty()) put("level", o.logLevel)
            if (o.logOutput.isNotEmpty()) put("output", o.logOutput)
        }

        val outbounds = v.getJSONArray("outbounds")
        // first throws NoSuchElementException when no outbound is tagged "proxy".
        val proxy = outbounds.objects().first { it.optString("tag") == "proxy" }

        // The port, flow and fingerprint are set on the proxy outbound whatever the template
        // holds.
        proxy.put("server_port", p.serverPort)
        proxy.put("flow", FIXED_FLOW)
        val tls = proxy.getJSONObject("tls")
        tls.put("server_name", p.serverName)
        // The fingerprint is fixed, never taken from the profile.
        tls.getJSONObject("utls").put("fingerprint", FIXED_FINGERPRINT)

        // A domain server cannot match an ip_cidr bypass, so swap it for a domain rule.
        val route = v.getJSONObject("route")
        val routeRules = route.getJSONArray("rules")
        // For example, server "vpn.example.org" turns the rule ip_cidr ["vpn.example.org/32"] into
        // {"domain":["vpn.example.org"],"outbound":"direct"}, and any other keys of that rule are
        // dropped.
        if (!isIp(p.server)) {
            for (i in 0 until routeRules.length()) {
                val rule = routeRules.getJSONObject(i)
                val cidr = rule.optJSONArray("ip_cidr")
                // Only a rule whose ip_cidr is exactly this one entry is replaced; rules with more
                // entries stay unchanged.
                if (cidr != null && cidr.length() == 1 && cidr.getString(0) == "${p.server}/32") {
                    routeRules.put(
                        i, JSONObject()
                            .put("domain", JSONArray().put(p.server))
                            .put("outbound", "direct")
                    )
                }
            }
        }

        // The report inbound is opt-in and is removed completely when disabled.
        val reportEnabled = o.reportPort != 0
            && o.reportUser.isNotEmpty()
            && o.reportPass.isNotEmpty()
        val keptInbounds = JSONArray()
        val inbounds = v.getJSONArray("inbounds")
        for (inbound in inbounds.objects()) {
            // optString gives "" for a missing tag, so every untagged inbound takes this branch.
            when (inbound.optString("tag")) {
                "" -> {
                    if (o.interfaceName.isNotEmpty()) inbound.put("interface_name", o.interfaceName)
                    // Runs after the line above, so on Android interface_name is removed even when
                    // the host supplied one.
                    if (o.platform == "android") inbound.remove("interface_name")
                    keptInbounds.put(inbound)
                }
                "report-in" -> if (reportEnabled) {
                    inbound.put("listen_port", o.reportPort)
                    keptInbounds.put(inbound)
                }
                else -> keptInbounds.put(inbound)
            }
        }
        // The filtered array replaces the original, so the exclude_package step below edits the
        // inbound that is written out.
        v.put("inbounds", keptInbounds)
        if (!reportEnabled) {
            val kept = JSONArray()
            for (rule in routeRules.objects()) {
                val inbound = rule.optJSONArray("inbound")
                // Only rules bound to "report-in" alone are dropped, so no rule points at the
                // removed inbound; rules naming more inbounds stay.
                if (inbound == null ||
                    !(inbound.length() == 1 && inbound.getString(0) == "report-in")
                ) {
                    kept.put(rule)
                }
            }
            route.put("rules", kept)
        }

        // Enforce the network mode.
        when (o.mode) {
            MODE_SMART, "" -> {}
            MODE_GLOBAL -> {
                // With DNS rules cleared, no domain gets a special resolver in global mode.
                v.getJSONObject("dns").put("rules", JSONArray())
                // Route every domain out: remove the geosite-cn direct rule and
                // keep only the encrypted-dns rule-set.
                val rules = route.getJSONArray("rules")
                val keep = JSONArray()
                for (rule in rules.objects()) {
                    // Reads route.rules again, so it filters the list already pruned of report
                    // rules.
                    if (!isCnDirect(rule)) keep.put(rule)
                }
                route.put("rules", keep)
                val kept = JSONArray()
                val ruleSets = route.getJSONArray("rule_set")
                for (rule in ruleSets.objects()) {
                    // Every rule set other than "encrypted-dns" is removed, including ones that
                    // route rules kept in the template may still name.
                    if (rule.optString("tag") == "encrypted-dns") kept.put(rule)
                }
                route.put("rule_set", kept)
            }
            else -> throw IllegalArgumentException("unknown mode ${o.mode}")
        }

        // On Android, the listed packages bypass the tun inbound.
        if (o.bypassPackages.isNotEmpty() && o.platform == "android") {
            // first throws when no untagged inbound is left.
            keptInbounds.objects().first { it.optString("tag") == "" }
                .put("exclude_package", JSONArray(o.bypassPackages))
        }

        // Optional Clash API; a secret is mandatory when it is enabled.
        if (o.clashPort != 0) {
            // Checked before the experimental section is touched, so a missing secret changes
            // nothing.
            require(o.clashSecret.isNotEmpty()) { "clashSecret required with clashPort" }
            v.getJSONObject("experimental").put(
                "clash_api", JSONObject()
                    .put("external_controller", "127.0.0.1:" + o.clashPort)
                    .put("secret", o.clashSecret)
            )
        }

        // Indents with two spaces; the template object has been changed in place and is not
        // reused.
        return v.toString(2)
    }

    private fun isCnDirect(r: JSONObject): Boolean {
        // A rule is "CN direct" only when its outbound is "direct" and its rule_set list contains
        // "geosite-cn" anywhere, even next to other sets.
        val sets = r.optJSONArray("rule_set") ?: return false
        return r.optString("outbound") == "direct" &&
            (0 until sets.length()).any { sets.optString(it) == "geosite-cn" }
    }

    /** Substitutes the placeholders in every string leaf; objects and arrays are updated in place. */
    private fun replaceAll(v: Any?, repl: Map<String, String>): Any? = when (v) {
        is JSONObject -> { v.keys().asSequence().toList().forEach { v.put(it, replaceAll(v.get(it), repl)) }; v }
        is JSONArray -> { (0 until v.length()).forEach { v.put(it, replaceAll(v.get(it), repl)) }; v }
        is String -> repl.entries.fold(v) { acc, (k, x) -> acc.replace(k, x) }
        else -> v
    }

    /** The array's object elements; other elements are skipped. */
    private fun JSONArray.objects(): List<JSONObject> =
        (0 until length()).mapNotNull { optJSONObject(it) }

}
