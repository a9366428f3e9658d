package com.jetbrains.rdserver

import com.intellij.ui.SimpleTextAttributes
import com.jetbrains.ide.model.uiautomation.RichText

/** The text in the colour and font style of [attributes], as the remote UI takes it. */
fun String.toRichText(attributes: SimpleTextAttributes): RichText = RichText(this, attributes.fgColor, attributes.style)
