/*
 * Row data for a host port forwarded to the client. The target column shows the remote port in an
 * editable text box, and the counterpart column shows the local port in the URL grid. The port to
 * forward is read from the remote value and the preferred server-socket port from the local value,
 * both through getValidPortNumberOrNull. ForwardedExposedPortUiData extends this class and changes
 * only the name, the counterpart prefix and the read-only flag.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rdserver.SplitBackendBundle

/** A port of the host that the client reaches: the remote port is forwarded to a local one. */
internal open class ForwardedDirectPortUiData(lifetime: Lifetime, forwardedPort: ForwardedPort? = null)
  : ForwardedPortUiData(lifetime, forwardedPort) {

  override val name: String get() = "direct"

  override val targetPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.remote.port")

  /**
   * Remote is the target and local the counterpart, which is the mirror image of
   * ForwardedReversePortUiData.
   */
  override val targetPortValueProperty: IProperty<String> get() = remotePortValueProperty

  override val counterpartPortPrefix: String get() = SplitBackendBundle.message("port.forwarding.local.port")

  override val counterpartPortValueProperty: IProperty<String> get() = localPortValueProperty

  /**
   * This reads the property's current value on every access, so it follows later changes.
   */
  override val isReadOnly: Boolean get() = isReadOnlyProperty.value

  override fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = remotePortTextBox

  override fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl = localPortUrl

  override fun onReset(forwardedPort: ForwardedPort) {
  }

  override val portToForwardOrNull: Int? get() = getValidPortNumberOrNull(remotePortValueProperty.value)

  override val preferredServerSocketPortNumberOrNull: Int? get() = getValidPortNumberOrNull(localPortValueProperty.value)

  /**
   * ForwardedExposedPortUiData also runs this init, so its rows link the two values the same way.
   */
  init {
    // the local port is the remote one unless it is given
    advisePortValueUpdate(lifetime, remotePortValueProperty, localPortValueProperty)
  }
}
