// Stand-in for the host application: its services, its event thread (a block runs in place) and its paths.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.awt.GraphicsEnvironment
import java.nio.file.Path
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers

class Application {
  private val services = HashMap<Class<*>, Any>()

  val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.getOrPut(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })

  /**
   * This runs the block at once, whereas the platform queues it for the event thread.
   */
  fun invokeLater(runnable: () -> Unit) = runnable()

  fun invokeAndWait(runnable: () -> Unit) = runnable()

  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    println("host: exits")
    // This ignores all arguments and ends the process with code 0, whereas the platform may ask
    // for confirmation or restart first.
    exitProcess(0)
  }
}

interface ApplicationStarter {
  val isHeadless: Boolean get() = true

  val requiredModality: Int get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult = CliResult(1, null)

  companion object {
    const val ANY_MODALITY: Int = 2
    const val NOT_IN_EDT: Int = 3
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

object EdtContext : AbstractCoroutineContextElement(EdtContext), CoroutineContext.Key<EdtContext>

val Dispatchers.EDT: CoroutineContext get() = EdtContext

class ModalityState : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun any(): ModalityState = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext.Element = this

object PathManager {
  fun getHomePath(): String = System.getProperty("user.dir")

  fun getConfigDir(): Path = Path.of(System.getProperty("java.io.tmpdir"), "remote-dev-host", "config")
}
