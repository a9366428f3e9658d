package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle

/** A port of the host that is reached through a URL, which the host gives. */
internal class ForwardedExposedPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null)
  : ForwardedDirectPortUiData(lifetime, forwardedPort) {

  override val name: String get() = "exposed"

  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.exposed.url")

  /**
   * Always read-only, whatever isReadOnlyProperty holds; the counterpart column shows the URL
   * rather than a local port.
   */
  override val isReadOnly: Boolean get() = true
}
