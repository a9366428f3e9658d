// Stand-in for the host platform's texts: the host's bundle is not here, so a text is its key.
package com.jetbrains.rd.platform.codeWithMe

object PlatformSplitBundle {
  fun message(key: String, vararg params: Any): String = key
}
