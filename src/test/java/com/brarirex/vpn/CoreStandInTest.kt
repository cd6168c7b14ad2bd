/*
 * Starts a session, then checks the TUN settings sent to VpnService.Builder and that the core's
 * local proxy accepts only the session's own credentials.
 */
package com.brarirex.vpn

import com.brarirex.vpn.stubs.ShadowVpnServiceBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreStandInTest {
    private val host = Host()
    private val web = LocalWeb()

    @After
    fun tearDown() {
        host.stop()
        web.close()
    }

    @Test
    fun sessionOpensTunAndProxiesWithItsCredentials() {
        saveNode()
        host.consent(true)
        host.start()
        host.awaitTunnel()
        // MTU and address as recorded by the shadowed VpnService.Builder.
        assertEquals(9000, ShadowVpnServiceBuilder.mtu)
        assertEquals(listOf("172.19.0.1/30"), ShadowVpnServiceBuilder.addresses)
        val port = ErrorReporter.tunnelPort
        assertTrue(Probe.viaProxy(port, ErrorReporter.tunnelUser, ErrorReporter.tunnelPass, web.hostPort, "/ok").ok)
        val refused = Probe.viaProxy(port, ErrorReporter.tunnelUser, "wrong", web.hostPort, "/ok")
        assertFalse(refused.ok)
        // A wrong password gets HTTP 407 rather than a connection error.
        assertEquals("HTTP 407", refused.error)
    }
}
