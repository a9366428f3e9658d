// Stand-in for the host's user-data keys.
package com.intellij.openapi.util

class Key<T>(val name: String) {
  companion object {
    fun <T> create(name: String): Key<T> = Key(name)
  }
}
