/*
 * Robolectric tests of startup: which of the four pages a new MainActivity shows with and without
 * a saved node, that each tab click shows its own page, and that a crash log left under files/box
 * is queued into reports.jsonl when the application's onCreate runs again.
 */
package com.brarirex.vpn

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * single fails the test unless exactly one of the four pages is visible.
     */
    private fun visiblePage(a: MainActivity) =
        listOf(R.id.pageHome, R.id.pageNodes, R.id.pageInfo, R.id.pageLog)
            .single { a.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun opensOnNodesWithoutNodeElseOnStatusAndTabsSwitch() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(App.coreReady)
        assertEquals("版本 1.2.1（4）· 内核 stand-in (no sing-box core)",
            first.findViewById<TextView>(R.id.version).text.toString())
        assertEquals(R.id.pageNodes, visiblePage(first))

        // The node is saved before a new activity is built, and that activity should then start on
        // Home instead of Nodes.
        saveNode()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(R.id.pageHome, visiblePage(a))
        for ((tab, page) in listOf(R.id.tabInfo to R.id.pageInfo, R.id.tabLog to R.id.pageLog,
            R.id.tabNodes to R.id.pageNodes, R.id.tabHome to R.id.pageHome)) {
            a.findViewById<View>(tab).performClick()
            assertEquals(page, visiblePage(a))
        }
    }

    @Test
    fun leftoverNativeCrashIsQueuedAtStart() {
        File(app().filesDir, "box").mkdirs()
        File(app().filesDir, "box/CrashReport-Application.log").writeText("fatal error: unexpected signal")
        app().onCreate()
        val queued = File(app().filesDir, "reports.jsonl").readText()
        // The doubled backslash matches a literal backslash-n, which is how the newline appears
        // inside the queued JSON line.
        assertTrue(queued.contains("native core exit (Go runtime):\\nfatal error: unexpected signal"))
    }
}
