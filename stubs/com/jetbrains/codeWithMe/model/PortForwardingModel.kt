// Stand-in for the client protocol's port-forwarding model: the client's side prints what it would do.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.core.ClientProtocol

class PortForwardingModel {
  val openUrlInBrowser = Signal<String>().apply {
    advise(Lifetime.Eternal) { println("client: opens $it in its browser") }
  }
}

private val models = HashMap<ClientProtocol, PortForwardingModel>()

val ClientProtocol.portForwardingModel: PortForwardingModel get() = models.getOrPut(this) { PortForwardingModel() }
