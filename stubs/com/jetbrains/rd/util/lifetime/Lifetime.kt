// Stand-in for the host's lifetime library: here every lifetime lasts as long as the process.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}
