// Stand-in for the remote UI's links.
package com.jetbrains.rd.ui.bedsl

import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.rd.util.lifetime.Lifetime

fun link(text: String, lifetime: Lifetime, url: String): BeLink = BeLink(text, url, null)

fun link(text: String, lifetime: Lifetime, onClick: () -> Unit): BeLink = BeLink(text, null, onClick)
