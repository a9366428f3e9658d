package com.jetbrains.rdserver.portForwarding.internal

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort

/** Finds the forwarded ports that already take a port number on one side. */
object ForwardedPortsFilter {
  /** The ports that forward the host's (backend's) port [port] to the client. */
  fun filterBackendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { !it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }

  /** The ports that forward the client's (frontend's) port [port] to the host. */
  fun filterFrontendForwardedPorts(ports: List<ForwardedPort>, port: Int): List<ForwardedPort> =
    ports.filter { it.configuration.isPerClientReversedForwardedPort && it.targetPortNumber == port }
}
