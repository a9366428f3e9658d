package com.jetbrains.rdserver.ports

/** A port the host listens on for its clients. */
sealed interface Port {
  val number: Int
}

/** The fixed default port of the host. */
object FixedPort : Port {
  override val number: Int = 5990
}

/** A port given on the command line. */
class ExplicitPort(override val number: Int) : Port

object PortConstants {
  /**
   * The default is always 5990; ExplicitPort carries any number as given, with no check.
   */
  val DEFAULT: Port = FixedPort
}
