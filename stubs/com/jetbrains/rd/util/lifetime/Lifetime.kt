// Stand-in for the host's lifetime library: a lifetime lasts until its definition is terminated,
// and then runs what was registered on it; `Eternal` lasts as long as the process.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  /** A lifetime that is not a definition never ends, so nothing is kept to run. */
  open fun onTermination(action: () -> Unit) {}

  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}

class LifetimeDefinition : Lifetime() {
  private val terminationActions = mutableListOf<() -> Unit>()

  override fun onTermination(action: () -> Unit) {
    terminationActions += action
  }

  fun terminate() {
    // Actions run in the order they were added; rd runs them in reverse order.
    terminationActions.toList().forEach { it() }
    terminationActions.clear()
  }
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
