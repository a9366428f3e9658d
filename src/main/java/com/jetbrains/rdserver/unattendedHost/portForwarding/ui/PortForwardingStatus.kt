package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.icons.AllIcons
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.SplitBackendBundle
import javax.swing.Icon

/** Where the forwarding of a port stands. */
sealed class PortForwardingStatus {
  object Success : PortForwardingStatus()

  object Pending : PortForwardingStatus() {
    val defaultIcon: Icon = AllIcons.General.Information

    /**
     * A row not yet forwarded has no port and gets the text for a new one; otherwise the text
     * names its target port number.
     */
    fun getMessage(forwardedPort: ForwardedPort?): String =
      if (forwardedPort == null) SplitBackendBundle.message("port.forwarding.status.pending.new")
      else SplitBackendBundle.message("port.forwarding.status.pending", forwardedPort.targetPortNumber)
  }

  class Error(val reason: String) : PortForwardingStatus()
}

/** The status of a port's row and the icon it shows. */
class PortForwardingStatusProperty {
  /**
   * A new row starts pending with the information icon; status and icon are separate properties,
   * so each change has to set both.
   */
  val status: IProperty<PortForwardingStatus> = Property(PortForwardingStatus.Pending)
  val icon: IProperty<Icon?> = Property(PortForwardingStatus.Pending.defaultIcon)
}

/** The columns of the port-forwarding tab, in the order a row shows them. */
enum class PortForwardingBackendControlCenterColumns {
  STATUS,
  TARGET_PORT_PREFIX_TEXT,
  TARGET_PORT_VALUE,
  ARROW_TEXT,
  COUNTERPART_PORT_PREFIX_TEXT,
  COUNTERPART_PORT_VALUE,
  NAME,
}
