// Stand-in for the host's icons: each is a blank icon with its name.
package com.intellij.icons

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

private class NamedIcon(private val name: String) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
  override fun toString(): String = name
}

object AllIcons {
  object General {
    val BalloonError: Icon = NamedIcon("BalloonError")
    val InspectionsOK: Icon = NamedIcon("InspectionsOK")
    val Information: Icon = NamedIcon("Information")
  }
}
