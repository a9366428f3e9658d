// Stand-in for the host's message dialogs: they print what they would show and answer with the first option.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import com.intellij.util.application
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?): Int {
    println("host dialog: $title: $message ${options.toList()}")
    return 0
  }

  companion object {
    fun getInstance(): MessagesService = application.getService(MessagesService::class.java)
  }
}
