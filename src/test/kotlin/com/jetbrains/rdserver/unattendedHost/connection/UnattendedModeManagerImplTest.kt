/*
 * Tests how toBooleanWithNumerics reads words and numbers, and that initUnattendedMode listens on
 * the loopback address with a direct link that ends in the port.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.rdserver.ports.ExplicitPort
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

class UnattendedModeManagerImplTest {
  @Test
  fun `booleans are read from words and numbers`() {
    val read = UnattendedModeManagerImpl.Companion::toBooleanWithNumerics
    assertEquals(true, read("TRUE"))
    assertEquals(false, read("false"))
    assertEquals(true, read("2"))
    assertEquals(false, read("0"))
    assertNull(read("yes"))
    assertNull(read(null))
  }

  @Test
  fun `the host listens on the given port and its link names it`() {
    // Binding port 0 gives a free port number; the socket closes at once so the manager can bind
    // that port.
    val port = ServerSocket(0).use { it.localPort }
    val manager = UnattendedModeManagerImpl()

    val details = manager.initUnattendedMode(null, ExplicitPort(port))

    assertEquals(port, details.address.second)
    // The connection succeeds only if the manager listens on the loopback address, which is chosen
    // because the address is null.
    Socket(InetAddress.getLoopbackAddress(), port).close()
    assertTrue(manager.remoteDevDirectLink()!!.endsWith(":$port"), manager.remoteDevDirectLink())
  }
}
