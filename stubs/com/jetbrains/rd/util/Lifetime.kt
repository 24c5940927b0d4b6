// Stand-in for the reactive library's lifetimes: actions run, last first, when a lifetime is terminated.
package com.jetbrains.rd.util

class Lifetime {
  private val actions = mutableListOf<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    actions += action
  }

  fun terminate() {
    actions.asReversed().toList().forEach { it() }
    actions.clear()
  }
}

/** Adds [value] while [lifetime] lives; it must not be in the collection yet. */
fun <T> MutableCollection<T>.addUnique(lifetime: Lifetime, value: T) {
  require(value !in this) { "$value is already added" }
  add(value)
  lifetime.onTermination { remove(value) }
}
