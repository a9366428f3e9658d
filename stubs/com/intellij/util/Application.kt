// Stand-in for the host's application access and restarter.
package com.intellij.util

import com.intellij.openapi.application.Application

val application: Application = Application()

object Restarter {
  var mainAppArgs: List<String> = emptyList()
    private set

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
