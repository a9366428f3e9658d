// Stand-in for the host's settings groups.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

/**
 * This always returns one fixed group and ignores both arguments, unlike the platform, which
 * builds the groups from registered settings.
 */
object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> = arrayOf(ConfigurableGroup("Settings"))
}
