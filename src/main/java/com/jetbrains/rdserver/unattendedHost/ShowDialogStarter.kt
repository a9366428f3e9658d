package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationStarter

/** Shows a dialog of the running host, named on the command line of a second launch. */
internal class ShowDialogStarter : ApplicationStarter {
  /**
   * Without this, a second launch's command line does not reach processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true

  /**
   * The second argument names the dialog; with fewer arguments null is passed on.
   */
  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    ProcessExternalCommandLine(args.getOrNull(1), this).execute()

  fun invokeAction(actionId: String) {
    val actionManager = ActionManager.getInstance()
    actionManager.tryToExecute(actionManager.getAction(actionId))
  }
}
