// Stand-in for the host's IDE starter: its start goes on to open what the command line asks for.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.EmptyCoroutineContext

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    println("host: frame ready")
    openProjectIfNeeded(args, application, CoroutineScope(EmptyCoroutineContext), object : AppLifecycleListener {})
  }

  /**
   * Opens nothing here; the real starter opens the command line's project.
   */
  open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
  }
}
