package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.controllerSession

/** The state of the port-forwarding tab, kept in step with the controller's forwarded ports for [lifetime]. */
fun createPortForwardingTabState(lifetime: Lifetime): PortForwardingTabState {
  val state = PortForwardingTabState()
  // controllerSession takes the first controller session and throws when there is none; the
  // listener is tied to [lifetime].
  PerClientPortForwardingManager.getInstance(application.controllerSession)
    .addListener(lifetime, PortForwardingTabStateUpdater(lifetime, state))
  return state
}
