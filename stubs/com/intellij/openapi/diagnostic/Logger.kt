// Stand-in for the IDE platform's logger: debug lines go to standard error when -Ddebug is set.
package com.intellij.openapi.diagnostic

class Logger(private val name: String) {
  val isDebugEnabled = System.getProperty("debug") != null

  fun debug(message: String) = System.err.println("DEBUG $name: $message")

  companion object {
    fun getInstance(type: Class<*>) = Logger(type.name)
  }
}

inline fun Logger.debug(message: () -> String) {
  if (isDebugEnabled) debug(message())
}
