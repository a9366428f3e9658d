// Stand-in for the remote UI model: controls are plain data that a client would draw.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.awt.Color
import javax.swing.Icon

@Suppress("EnumEntryName")
enum class ValidationStates { validationPassed, validationError }

class BeValidationResult(val state: ValidationStates, val message: String?)

class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class RichText(val text: String, val foreground: Color?, val fontStyle: Int)

open class BeControl {
  val enabled: IProperty<Boolean> = Property(true)
  val tooltip: IProperty<String?> = Property(null)
  var margin: BeMargin? = null
}

class BeTextBox(val text: IProperty<String>) : BeControl() {
  val validationResult: IProperty<BeValidationResult> = Property(BeValidationResult(ValidationStates.validationPassed, null))
}

class BeGrid : BeControl() {
  val items = mutableListOf<BeControl>()
}

class BeLink(val text: String, val url: String?, val onClick: (() -> Unit)?) : BeControl()

class BeLabel(val text: String) : BeControl()

class BeRichText(val text: RichText) : BeControl()

class BeIcon(val icon: IProperty<Icon?>) : BeControl()
