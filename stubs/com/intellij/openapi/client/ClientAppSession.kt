// Stand-in for the host's client sessions: here the one session is the controller's.
package com.intellij.openapi.client

enum class ClientKind { CONTROLLER }

class ClientAppSession(val kind: ClientKind)

class ClientSessionsManager {
  private val sessions = listOf(ClientAppSession(ClientKind.CONTROLLER))

  fun getAppSessions(kind: ClientKind): List<ClientAppSession> = sessions.filter { it.kind == kind }
}
