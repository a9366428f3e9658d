package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.unattendedHost.ControlCenterHostnameUpdater

/** What the control center shows of the host beside its own data. */
class GatewayAdditionalInfo {
  /**
   * All three stay null until the updater fills them from the provider; the test reads them right
   * after create.
   */
  val hostnameShort = Property<String?>(null)
  val hostnameShortMaxLength = Property<Int?>(null)
  val hostnameLong = Property<String?>(null)

  companion object {
    /** Called by the host's control center with the provider its customization handed in. */
    fun create(controlCenter: GatewayControlCenterProvider): GatewayAdditionalInfo =
      GatewayAdditionalInfo().also { ControlCenterHostnameUpdater(it, controlCenter) }
  }
}
