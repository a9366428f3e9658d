// Stand-in for the client protocol: one protocol per client session.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession

class ClientProtocol(val session: ClientAppSession)

private val protocols = HashMap<ClientAppSession, ClientProtocol>()

val ClientAppSession.protocol: ClientProtocol get() = protocols.getOrPut(this) { ClientProtocol(this) }
