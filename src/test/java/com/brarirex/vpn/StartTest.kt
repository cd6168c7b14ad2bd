package com.brarirex.vpn

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun opensOnNodesTabWithoutNode() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(App.coreReady)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pageNodes).visibility)
        assertTrue(a.findViewById<TextView>(R.id.version).text.contains("stand-in"))
    }
}
