/*
 * Gets a text by key from the messages.SplitBackendBundle resources and fills its MessageFormat
 * placeholders with the params.
 */
package com.jetbrains.rdserver

import java.text.MessageFormat
import java.util.ResourceBundle

object SplitBackendBundle {
  private val bundle = ResourceBundle.getBundle("messages.SplitBackendBundle")

  fun message(key: String, vararg params: Any): String = MessageFormat.format(bundle.getString(key), *params)
}
