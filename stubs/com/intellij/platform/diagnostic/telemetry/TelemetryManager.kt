// Stand-in for the host's telemetry: it hands out the no-op tracer of OpenTelemetry.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.trace.Tracer

class Scope(val name: String)

object TelemetryManager {
  fun getTracer(scope: Scope): Tracer = OpenTelemetry.noop().getTracer(scope.name)
}
