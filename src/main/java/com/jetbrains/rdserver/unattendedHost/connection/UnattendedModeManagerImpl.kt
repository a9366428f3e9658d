package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.Port
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI

/** The host's unattended mode: it listens for remote clients on one address and port and opens projects for them. */
internal class UnattendedModeManagerImpl {
  /** The socket the host listens on; [address] is its address and port. */
  class ConnectionDetails(private val socket: ServerSocket) {
    val address: Pair<String, Int> get() = socket.inetAddress.hostAddress to socket.localPort
  }

  /**
   * Only a flag: setting it opens no socket, which initUnattendedMode does.
   */
  var unattendedModeEnabled: Boolean = false
    private set

  /**
   * Null until initUnattendedMode runs, so remoteDevDirectLink gives null before that.
   */
  private var connectionDetails: ConnectionDetails? = null

  fun setUnattendedMode(enabled: Boolean) {
    unattendedModeEnabled = enabled
  }

  /** Listens on [port] of [address], of the loopback address where none is given. */
  fun initUnattendedMode(address: InetAddress?, port: Port): ConnectionDetails =
    ConnectionDetails(ServerSocket(port.number, 0, address ?: InetAddress.getLoopbackAddress())).also { connectionDetails = it }

  /** The link a client joins the host by, once it listens. */
  fun remoteDevDirectLink(): String? = connectionDetails?.address?.let { (host, port) ->
    URI("tcp", null, host, port, null, null, null).toString()
  }

  fun openProject(path: String): Project = application.getService(ProjectManager::class.java).loadAndOpenProject(path)

  companion object {
    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    /** Set in the host's environment, so that the projects it opens need no one to trust them. */
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getenv("REMOTE_DEV_TRUST_PROJECTS")) == true

    fun getInstance(): UnattendedModeManagerImpl = application.getService(UnattendedModeManagerImpl::class.java)

    /** `true` and `false` in any case, a number as not zero; anything else is no value. */
    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true" -> true
      "false" -> false
      else -> value?.toIntOrNull()?.let { it != 0 }
    }
  }
}
