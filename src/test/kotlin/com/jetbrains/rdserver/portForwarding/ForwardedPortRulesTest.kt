/*
 * Checks the two port filters and the user-port test against three ports: a direct forwarding and
 * a reversed forwarding, both on 8080, and a URL exposure on 3000.
 */
package com.jetbrains.rdserver.portForwarding

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ForwardedPortRulesTest {
  private val direct = ForwardedPort(8080, PortConfiguration.PerClientForwarding)
  private val exposed = ForwardedPort(3000, PortConfiguration.UrlExposure("https://3000.example.test"))
  /**
   * It has the same number as direct, so only the reversed flag separates the results of the two
   * filters.
   */
  private val reverse = ForwardedPort(8080, PortConfiguration.PerClientReversedForwarding)
  private val ports = listOf(direct, exposed, reverse)

  @Test
  fun `a port number is taken on the host by the ports forwarded from it`() {
    assertEquals(listOf(direct), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 8080))
    // The exposed port is not reversed, so it counts as taken on the host side.
    assertEquals(listOf(exposed), ForwardedPortsFilter.filterBackendForwardedPorts(ports, 3000))
  }

  @Test
  fun `a port number is taken on the client by the ports forwarded from it`() {
    assertEquals(listOf(reverse), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 8080))
    // No reversed forwarding uses 3000, so the client side returns an empty list.
    assertEquals(emptyList<ForwardedPort>(), ForwardedPortsFilter.filterFrontendForwardedPorts(ports, 3000))
  }

  @Test
  fun `only user ports are shown`() {
    assertFalse(ForwardedPortUtil.isNonUserTcpPort(direct))
    // 22 is below 1024 and 50000 is above 49151, so both fall outside validPortsRange, while 8080
    // falls inside it.
    assertTrue(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(22, PortConfiguration.PerClientForwarding)))
    assertTrue(ForwardedPortUtil.isNonUserTcpPort(ForwardedPort(50000, PortConfiguration.PerClientForwarding)))
  }
}
