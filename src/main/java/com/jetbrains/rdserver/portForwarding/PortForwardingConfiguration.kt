package com.jetbrains.rdserver.portForwarding

/**
 * Both ends count: 1024 and 49151 are still user ports.
 */
object PortForwardingConfiguration {
  /** The ports a user forwards: the user ports, between the system ports and the dynamic ones. */
  val validPortsRange: IntRange = 1024..49151
}
