package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration

/**
 * For example 22 and 50000 are non-user ports; 1024 and 49151 are not.
 */
object ForwardedPortUtil {
  /** A TCP port outside the user ports is the system's or a dynamic one, not a port a user forwards. */
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = port.targetPortNumber !in PortForwardingConfiguration.validPortsRange
}
