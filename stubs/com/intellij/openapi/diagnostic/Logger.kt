// Stand-in for the host's log: each line goes to stderr.
package com.intellij.openapi.diagnostic

class Logger(private val category: String) {
  fun trace(message: String) = log("TRACE", message)

  fun debug(message: String) = log("DEBUG", message)

  fun info(message: String) = log("INFO", message)

  fun warn(message: String) = log("WARN", message)

  fun error(message: String, t: Throwable? = null) {
    log("ERROR", message)
    t?.printStackTrace()
  }

  private fun log(level: String, message: String) = System.err.println("$level $category: $message")

  companion object {
    fun getInstance(cls: Class<*>): Logger = Logger(cls.name)
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

/**
 * This always builds and prints the message, whereas the platform does so only when debug logging
 * is on.
 */
inline fun Logger.debug(lazyMessage: () -> String) = debug(lazyMessage())

interface ControlFlowException
