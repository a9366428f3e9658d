// Stand-in for the host's join links over ssh: the parameters go into the link's fragment, under a base that
// resolves nowhere (the maker's link service is not here).
package com.intellij.remoteDev.util

import java.net.URLEncoder

class SshLinkConnectionDetails(val idePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("idePath" to idePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "https://remote-dev.invalid/#" + fragment(params)

  fun createGatewayUrl(params: Map<String, String>): String = "remote-dev://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>) =
    params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, Charsets.UTF_8) }
}
