package com.jetbrains.rdserver.unattendedHost.customization.controlCenter

/** The host names that the control center shows; a customization of the host hands it in. */
interface GatewayControlCenterProvider {
  val hostnameShort: String
  /**
   * Passed on unchanged beside hostnameShort, as the test shows with 8.
   */
  val hostnameShortMaxLength: Int
  val hostnameLong: String
}
