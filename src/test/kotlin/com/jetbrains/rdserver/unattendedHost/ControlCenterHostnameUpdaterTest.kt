/*
 * Checks that GatewayAdditionalInfo.create fills all three properties from the provider. The
 * values must be copied when ControlCenterHostnameUpdater is built, because nothing else runs
 * before the assertions.
 */
package com.jetbrains.rdserver.unattendedHost

import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ControlCenterHostnameUpdaterTest {
  @Test
  fun `the provider's host names land in the additional info`() {
    val info = GatewayAdditionalInfo.create(object : GatewayControlCenterProvider {
      override val hostnameShort = "ws-1"
      override val hostnameShortMaxLength = 8
      override val hostnameLong = "ws-1.dev.example.com"
    })

    // The values are read straight after create, so the copy must be synchronous.
    assertEquals("ws-1", info.hostnameShort.value)
    assertEquals(8, info.hostnameShortMaxLength.value)
    assertEquals("ws-1.dev.example.com", info.hostnameLong.value)
  }
}
