/*
 * Covers turning a vless link or a JSON profile into a stored node. It goes through the import and
 * paste buttons, through ConfigGen.parseAny's field checks with their exact messages, and through
 * Prefs migrating a single profile saved under an older key. Re-importing the same node updates
 * the existing entry instead of adding a new one.
 */
package com.brarirex.vpn

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * The JSON form of a profile. server_port and flow are left out, so their defaults can be
     * tested.
     */
    private fun profileJson(server: String = "node.example.net") = JSONObject()
        .put("name", "首尔").put("server", server).put("uuid", UUID1)
        .put("server_name", "www.apple.com").put("public_key", PBK).put("short_id", SID)

    @Test
    fun typedLinkAndPastedProfileBecomeNodesAndReimportUpdatesInPlace() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = a.findViewById<EditText>(R.id.input)
        input.setText(link())
        a.findViewById<android.view.View>(R.id.importBtn).performClick()
        assertEquals("已导入：东京", ShadowToast.getTextOfLatestToast())
        // A successful import clears the input and selects the new node.
        assertEquals("", input.text.toString())
        assertEquals("东京", Prefs.selected(a)?.label)

        a.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("node", profileJson().toString()))
        a.findViewById<android.view.View>(R.id.pasteBtn).performClick()
        assertEquals("已导入：首尔", ShadowToast.getTextOfLatestToast())

        // The same node under a new name. The list keeps two entries, and the renamed node stays
        // in the first position.
        input.setText(link(name = "东京-新"))
        a.findViewById<android.view.View>(R.id.importBtn).performClick()
        assertEquals(listOf("东京-新", "首尔"), Prefs.profiles(a).map { it.label })
        val shown = texts(a.findViewById<LinearLayout>(R.id.nodeList))
        assertTrue(shown.containsAll(listOf("东京-新", "首尔")))
    }

    @Test
    fun badLinkShowsItsReasonAndStaysInTheInput() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val input = a.findViewById<EditText>(R.id.input)
        // Each refused link shows its reason in a toast and stays in the input, so it can be
        // edited.
        for ((bad, reason) in listOf(
            link().replace("security=reality", "security=tls") to "security must be reality",
            link().replace("sni=www.apple.com", "sni=login.microsoft.com") to
                "REALITY target is a Microsoft site; refused by policy",
        )) {
            input.setText(bad)
            a.findViewById<android.view.View>(R.id.importBtn).performClick()
            assertEquals("invalid profile: $reason", ShadowToast.getTextOfLatestToast())
            assertEquals(bad, input.text.toString())
        }
        assertTrue(Prefs.profiles(a).isEmpty())
    }

    @Test
    fun eachFieldIsChecked() {
        // Maps each malformed input, in link or JSON form, to the full reason parseAny must give.
        val refused = mapOf(
            link().replace("@203.0.113.7:443", "@203.0.113.7") to "server port required",
            link().replace("type=tcp", "type=ws") to "transport must be tcp",
            link().replace("flow=xtls-rprx-vision", "flow=xtls-rprx-direct") to "flow must be xtls-rprx-vision",
            profileJson(server = "bad_host.example").toString() to "bad server host",
            link().replace(UUID1, "not-a-uuid") to "uuid must be a UUID",
            link().replace("sni=www.apple.com", "sni=") to "server_name (sni) required",
            link().replace("sni=www.apple.com", "sni=bad..name") to "bad server_name",
            link().replace(PBK, PBK.dropLast(1)) to "public_key must be a 32-byte base64url X25519 key",
            link().replace(SID, "abc") to "short_id must be 0-16 hex chars, even length",
            link().replace(SID, "zz") to "short_id must be 0-16 hex chars, even length",
            link().replace(SID, SID + "00") to "short_id must be 0-16 hex chars, even length",
            profileJson().put("server_port", 70000).toString() to "server_port out of range",
            profileJson().put("flow", "none").toString() to "flow must be xtls-rprx-vision",
            "{not json" to "bad JSON profile",
        )
        for ((text, reason) in refused) {
            try {
                ConfigGen.parseAny(text)
                fail("accepted: $text")
            } catch (e: InvalidProfile) {
                // The input text is the assertion message, so a mismatch shows which input failed.
                assertEquals(text, "invalid profile: $reason", e.message)
            }
        }
        // Leaving out sid is allowed and gives an empty short id.
        assertEquals("", ConfigGen.parseAny(link().replace("&sid=$SID", "")).shortId)
        // The brackets around an IPv6 host are removed.
        assertEquals("2001:db8::1", ConfigGen.parseAny(link(server = "[2001:db8::1]")).server)
        // An octet above 255 makes the text not an IP.
        assertFalse(ConfigGen.isIp("256.1.1.1"))
    }

    @Test
    fun portDefaultsTo443AndSniIsNormalised() {
        // Upper case and a trailing dot are removed from the server name. The missing port and
        // flow take their defaults.
        val p = ConfigGen.parseJson(profileJson().put("server_name", "WWW.Apple.COM.").toString())
        assertEquals(443, p.serverPort)
        assertEquals("www.apple.com", p.serverName)
        assertEquals("xtls-rprx-vision", p.flow)
    }

    @Test
    fun singleProfileUnderOldKeyIsMigrated() {
        // Writes the old single-profile key directly into the preferences file that Prefs reads.
        val sp = app().getSharedPreferences("brarirex", Context.MODE_PRIVATE)
        sp.edit().putString("profile", profileJson().toString()).commit()
        val list = Prefs.profiles(app())
        assertEquals(listOf("首尔"), list.map { it.label })
        assertEquals(list[0].id, Prefs.selected(app())?.id)
        // Migration moves the profile into the list, selects it, and deletes the old key.
        assertFalse(sp.contains("profile"))
    }
}
