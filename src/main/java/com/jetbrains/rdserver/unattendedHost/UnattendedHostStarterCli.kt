/*
 * Builds the unattended host's command-line options (-p for the port, -l for the address) and
 * reports bad arguments with help and exit code 1. It also prints the join links and warnings
 * framed by rows of stars, and finds this machine's SSH address and user name.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.net.Inet4Address
import java.net.NetworkInterface

/** A value of the command line, or the one found instead with a warning. */
internal class OptionWithError(val value: String, val error: String? = null)

/**
 * Each option takes one argument and neither is required; the bundle supplies the argument names
 * and help texts.
 */
internal fun buildNoLobbyStarterCliOptions(): Options = Options()
  .addOption(Option.builder("p").hasArg()
               .argName(CodeWithMeUnattendedHostBundle.message("cli.option.port.name"))
               .desc(CodeWithMeUnattendedHostBundle.message("cli.option.port")).build())
  .addOption(Option.builder("l").hasArg()
               .argName(CodeWithMeUnattendedHostBundle.message("cli.option.address.name"))
               .desc(CodeWithMeUnattendedHostBundle.message("cli.option.address")).build())

/**
 * HelpFormatter prints the usage to stdout and the message goes to stderr; the returned result
 * carries exit code 1 and the same message.
 */
internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  HelpFormatter().printHelp(UnattendedHostStarter.cliPrefix, options)
  System.err.println(message)
  return CliResult(1, message)
}

internal fun prettyPrintLinks(tcpLink: String, linkHttp: String?, linkLua: String?, errors: List<String>) {
  val lines = buildList {
    add(CodeWithMeUnattendedHostBundle.message("links.direct", tcpLink))
    linkHttp?.let { add(CodeWithMeUnattendedHostBundle.message("links.http", it)) }
    linkLua?.let { add(CodeWithMeUnattendedHostBundle.message("links.client", it)) }
    errors.forEach { add(CodeWithMeUnattendedHostBundle.message("links.warning", it)) }
  }
  // The rule is as long as the longest line, so a widest line of 30 characters gives 30 stars;
  // maxOf never sees an empty list because the direct link is always added.
  val rule = "*".repeat(lines.maxOf { it.length })
  println(rule)
  lines.forEach(::println)
  println(rule)
}

/** The first IPv4 address of this machine's network interfaces that are up, the loopback left out. */
internal fun getSshHostAddress(): String =
  NetworkInterface.networkInterfaces().toList()
    .filter { it.isUp && !it.isLoopback }
    .flatMap { it.inetAddresses().toList() }
    .firstOrNull { it is Inet4Address }?.hostAddress
  ?: throw IllegalStateException(CodeWithMeUnattendedHostBundle.message("ssh.host.not.found"))

internal fun getUserName(): String = System.getProperty("user.name")
