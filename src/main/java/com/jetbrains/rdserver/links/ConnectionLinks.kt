package com.jetbrains.rdserver.links

import com.intellij.util.application
import com.jetbrains.rd.util.reactive.Property

/** The join links of the running host, for the parts that show them. */
class ConnectionLinks {
  val links = Property<List<String>>(emptyList())

  fun publishLinks(linkHttp: String, linkLua: String) {
    // The list always holds two links, [linkHttp] first, then [linkLua]; each call replaces it
    // whole.
    links.set(listOf(linkHttp, linkLua))
  }

  companion object {
    fun getInstance(): ConnectionLinks = application.getService(ConnectionLinks::class.java)
  }
}
