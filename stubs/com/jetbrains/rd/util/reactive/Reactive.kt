// Stand-in for the host's reactive library: a property keeps its value and calls its subscribers,
// `advise` calls the handler at once with the current value and then on each change until the lifetime ends.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface IProperty<T> {
  val value: T
  fun set(newValue: T)
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IOptPropertyView<out T>

interface IOptProperty<T> : IOptPropertyView<T> {
  fun set(newValue: T)
}

open class Property<T>(private val defaultValue: T) : IProperty<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  override var value: T = defaultValue
    protected set

  override fun set(newValue: T) {
    if (newValue == value) return
    value = newValue
    handlers.toList().forEach { it(newValue) }
  }

  /** No value sets the property back to its default value. */
  @JvmName("setOrDefault")
  fun <V : T?> set(newValue: V): Unit = set(newValue ?: defaultValue)

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
    handler(value)
  }
}

class OptProperty<T>(defaultValue: T) : Property<T>(defaultValue), IOptProperty<T>

/** The previous value, none before the first one. */
class Maybe<out T>(val asNullable: T?)

fun <T> IProperty<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
  var prev = Maybe<T>(null)
  advise(lifetime) { cur ->
    handler(prev, cur)
    prev = Maybe(cur)
  }
}

fun <T> IProperty<T>.flowInto(lifetime: Lifetime, target: IProperty<in T>) = advise(lifetime) { target.set(it) }

fun IProperty<Boolean>.whenTrue(lifetime: Lifetime, handler: (Lifetime) -> Unit) = advise(lifetime) { if (it) handler(lifetime) }

class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    // The lifetime is ignored, so a handler is never removed, unlike rd, which drops it when the
    // lifetime ends.
    handlers += handler
  }

  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

/** A list that calls its subscribers with each element added, removed or replaced. */
class ViewableList<T> : AbstractMutableList<T>() {
  private val items = ArrayList<T>()
  private val handlers = mutableListOf<(T) -> Unit>()

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    fire(element)
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also(::fire)

  override fun set(index: Int, element: T): T = items.set(index, element).also { fire(element) }

  fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    items.toList().forEach(handler)
  }

  private fun fire(element: T) = handlers.toList().forEach { it(element) }
}
