// Stand-in for the host's span helper: the block runs inside a started span.
package com.intellij.platform.diagnostic.telemetry.helpers

import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.SpanBuilder

inline fun <T> SpanBuilder.use(operation: (Span) -> T): T {
  val span = startSpan()
  try {
    return operation(span)
  }
  finally {
    span.end()
  }
}
