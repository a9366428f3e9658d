/*
 * Copies the control center's short hostname, its maximum length and its long hostname into the
 * matching gateway info properties, once, when an instance is constructed.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider

internal class ControlCenterHostnameUpdater(
  private val additionalInfo: GatewayAdditionalInfo,
  private val controlCenter: GatewayControlCenterProvider
) {

  /**
   * Construction makes the only call to run, so the values are read once; copying them again needs
   * a new instance.
   */
  init {
    run()
  }
  private fun run() {
    additionalInfo.hostnameShort.set(controlCenter.hostnameShort)
    additionalInfo.hostnameShortMaxLength.set(controlCenter.hostnameShortMaxLength)
    additionalInfo.hostnameLong.set(controlCenter.hostnameLong)
  }
}
