// Stand-in for the host's message dialogs: they print what they would show.
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("host dialog: $title: $message")
  }
}
