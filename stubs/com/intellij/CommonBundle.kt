// Stand-in for the host's common texts: the host's bundle is not here, so a text is its key.
package com.intellij

object CommonBundle {
  /**
   * The params are dropped too; the real bundle formats them into the text.
   */
  fun message(key: String, vararg params: Any): String = key
}
