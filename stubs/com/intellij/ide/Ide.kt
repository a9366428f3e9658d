// Stand-in for the host's command-line handling: results, starters by command name, a second launch's command line.
package com.intellij.ide

import com.intellij.openapi.application.ApplicationStarter
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    val OK = CliResult(0, null)
  }
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  /** The host opens what the command line names. */
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    println("host: opens $args")
    return CommandLineProcessorResult(CompletableDeferred(CliResult.OK))
  }
}

/** The starters the host loads, by command name. */
val applicationStarters = LinkedHashMap<String, Class<out ApplicationStarter>>()

fun findStarter(key: String): ApplicationStarter? = applicationStarters[key]?.getDeclaredConstructor()?.newInstance()

val ApplicationStarter.commandNameFromExtension: String?
  get() = applicationStarters.entries.firstOrNull { it.value == javaClass }?.key

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}
