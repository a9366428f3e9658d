package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Keeps the status of the host fresh while it serves a project. */
internal object UnattendedHostRecentTrackingHelper {
  private const val RENEW_PERIOD_MINUTES = 5L

  /** Writes the time into the host's status file now and every five minutes after. */
  fun startCommonStatusRenewal() {
    val statusFile = PathManager.getConfigDir().resolve("unattended-host.status")
    // A daemon thread, so the renewal never keeps the JVM from exiting.
    val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "unattended host status").apply { isDaemon = true } }
    // With a fixed delay the five minutes count from the end of a write; a write that throws stops
    // all later ones.
    executor.scheduleWithFixedDelay({
      Files.createDirectories(statusFile.parent)
      Files.writeString(statusFile, Instant.now().toString())
    }, 0, RENEW_PERIOD_MINUTES, TimeUnit.MINUTES)
  }
}
