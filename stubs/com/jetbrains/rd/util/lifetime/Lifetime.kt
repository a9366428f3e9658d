// Stand-in for the host's lifetime library: a lifetime lasts until its definition is terminated,
// and then runs what was registered on it; `Eternal` lasts as long as the process.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  private val terminationActions = mutableListOf<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    terminationActions += action
  }

  protected fun terminateActions() {
    terminationActions.toList().forEach { it() }
    terminationActions.clear()
  }

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() = terminateActions()
}

/** Hands out one lifetime after another under a parent; each `next()` ends the one before it. */
class SequentialLifetimes(parent: Lifetime) {
  private var current = LifetimeDefinition()

  init {
    parent.onTermination { current.terminate() }
  }

  fun next(): LifetimeDefinition {
    current.terminate()
    current = LifetimeDefinition()
    return current
  }
}
