// Stand-in for the host's named span: the block runs in place.
package com.intellij.platform.diagnostic.telemetry.impl

inline fun <T> span(name: String, operation: () -> T): T = operation()
