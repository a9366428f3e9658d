// Stand-in for the host's port forwarding: forwarded ports of a client session, and a manager per session that
// tells its listeners of each change.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.Icon

sealed class PortConfiguration {
  /** A port of the host that the client reaches. */
  object PerClientForwarding : PortConfiguration()

  /** A port of the client that the host reaches. */
  object PerClientReversedForwarding : PortConfiguration()

  /** A port of the host that is reached through a URL. */
  class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

val PortConfiguration.isExposedPort: Boolean get() = this is PortConfiguration.UrlExposure

val PortConfiguration.isPerClientReversedForwardedPort: Boolean get() = this is PortConfiguration.PerClientReversedForwarding

class PortPresentation {
  var name: String? = null
  var description: String? = null
  var icon: Icon? = null
  var tooltip: String? = null
}

class ForwardedPort(val targetPortNumber: Int, val configuration: PortConfiguration) {
  val presentation = PortPresentation()
}

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}

class PerClientPortForwardingManager(private val session: ClientAppSession) {
  private val ports = mutableListOf<ForwardedPort>()
  private val listeners = mutableListOf<PerClientPortListener>()

  fun getPorts(): List<ForwardedPort> = ports.toList()

  /** The listener hears of the ports there are at once, then of each change. */
  fun addListener(lifetime: Lifetime, listener: PerClientPortListener) {
    listeners += listener
    ports.forEach { listener.portAdded(session, it) }
  }

  fun addPort(port: ForwardedPort) {
    ports += port
    listeners.forEach { it.portAdded(session, port) }
  }

  fun changeState(port: ForwardedPort, newState: ServerSocketPortState) {
    listeners.forEach { it.stateChanged(session, port, newState) }
  }

  companion object {
    private val managers = HashMap<ClientAppSession, PerClientPortForwardingManager>()

    fun getInstance(session: ClientAppSession): PerClientPortForwardingManager =
      managers.getOrPut(session) { PerClientPortForwardingManager(session) }
  }
}
