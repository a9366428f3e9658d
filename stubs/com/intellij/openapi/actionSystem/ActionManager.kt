// Stand-in for the host's actions: running one prints it.
package com.intellij.openapi.actionSystem

import com.intellij.util.application

class AnAction(val id: String)

class ActionManager {
  /**
   * Never null here; the host gives null for an unknown id.
   */
  fun getAction(id: String): AnAction = AnAction(id)

  fun tryToExecute(action: AnAction) {
    println("host: runs action ${action.id}")
  }

  companion object {
    fun getInstance(): ActionManager = application.getService(ActionManager::class.java)
  }
}
