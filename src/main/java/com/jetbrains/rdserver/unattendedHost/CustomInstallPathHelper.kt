package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.logger
import java.nio.file.Files
import java.nio.file.Path

internal object CustomInstallPathHelper {
  private val logger = logger<CustomInstallPathHelper>()

  /** Warns when the host runs from a home path that is no directory, as a moved or custom install leaves it. */
  fun checkPath() {
    val homePath = Path.of(PathManager.getHomePath())
    // A home path that does not exist is caught too, since isDirectory is false for it; the start
    // goes on after the warning.
    if (!Files.isDirectory(homePath)) {
      logger.warn("The home path of the host is not a directory: $homePath")
    }
  }
}
