// Stand-in for the reactive library: signals, properties and viewable collections, each handler kept while its lifetime lives.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Lifetime

open class Signal<T> {
  private val handlers = mutableListOf<(T) -> Unit>()

  open fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handlers += handler
    lifetime.onTermination { handlers -= handler }
  }

  /** Hands [value] to every handler, local ones included. */
  fun fire(value: T) = handlers.toList().forEach { it(value) }
}

class Property<T>(value: T) : Signal<T>() {
  var value: T = value
    set(value) {
      field = value
      fire(value)
    }

  fun set(value: T) {
    this.value = value
  }

  /** Calls [handler] with the current value now and with every new one. */
  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    handler(value)
    super.advise(lifetime, handler)
  }
}

fun <T> Property<T>.flowInto(lifetime: Lifetime, target: Property<T>) = advise(lifetime) { target.set(it) }

open class ViewableMap<K : Any, V : Any> {
  private val items = LinkedHashMap<K, Pair<V, Lifetime>>()
  private val views = mutableListOf<(Lifetime, K, V) -> Unit>()

  val entries: Set<Map.Entry<K, V>>
    get() = items.mapValues { it.value.first }.entries

  operator fun get(key: K): V? = items[key]?.first

  operator fun set(key: K, value: V) {
    remove(key)
    val lifetime = Lifetime()
    items[key] = value to lifetime
    views.toList().forEach { it(lifetime, key, value) }
  }

  fun remove(key: K) {
    items.remove(key)?.second?.terminate()
  }

  /** Calls [handler] for every item, now and when added, with a lifetime that ends when the item goes. */
  fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
    views += handler
    lifetime.onTermination { views -= handler }
    items.toList().forEach { (key, item) -> handler(item.second, key, item.first) }
  }
}

class ViewableList<T : Any> : ViewableMap<Int, T>() {
  private var nextKey = 0

  fun add(value: T): Int = nextKey++.also { set(it, value) }
}
