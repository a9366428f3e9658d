// Stand-in for the host's UI switches and text attributes.
package com.intellij.ui

import java.awt.Color
import java.awt.Font

object NewUiValue {
  var isEnabled: Boolean = true
    private set

  fun overrideNewUiForOneRemDevSession(enabled: Boolean) {
    isEnabled = enabled
  }

  fun applyNewUi(enabled: Boolean) {
    isEnabled = enabled
  }
}

object ExperimentalUI {
  fun isNewUI(): Boolean = NewUiValue.isEnabled
}

object IconManager {
  fun activate(loader: Any?) {}
}

class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
  companion object {
    val GRAY_ATTRIBUTES = SimpleTextAttributes(Font.PLAIN, Color.GRAY)
  }
}
