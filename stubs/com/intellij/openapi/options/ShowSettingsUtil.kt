// Stand-in for the host's settings dialog: it prints what it would show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project
import com.intellij.util.application

interface Configurable {
  val displayName: String

  fun disposeUIResources() {}
}

class ConfigurableGroup(val displayName: String)

class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("host dialog: ${configurable.displayName}")
    // This always returns true, whereas the platform returns whether the dialog closed with OK.
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    println("host dialog: ${groups.joinToString { it.displayName }}")
  }

  companion object {
    fun getInstance(): ShowSettingsUtil = application.getService(ShowSettingsUtil::class.java)
  }
}
