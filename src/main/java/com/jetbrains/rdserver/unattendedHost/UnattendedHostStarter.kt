/*
 * Starts the IDE as a host for remote development sessions that runs without a lobby, and treats
 * its own launch arguments as an external command line. premain and start call shared helpers
 * before the base starter, then openProjectIfNeeded runs processExternalCommandLine on the launch
 * arguments. That method parses the options, works out the listen port, bind address and SSH link
 * details, starts unattended mode, and prints and logs the connection links. It then either opens
 * the given project or postpones the welcome frame. On success the direct link goes to the
 * onConnectionInitialized hook, while a nonzero exit code makes the application exit; startup
 * failures become a CliResult with exit code 3.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.ide.commandNameFromExtension
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.helpers.use
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.ExplicitPort
import com.jetbrains.rdserver.ports.FixedPort
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.links.ConnectionLinks
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper

import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.ParseException

/**
 * IDE starter class for unattended host / noLobby mode
 */
open class UnattendedHostStarter : IdeStarter() {
  /**
   * Shared state for every instance: the logger, the option set and the command name constants.
   */
  companion object {
    @JvmStatic
    protected val logger = Logger.getInstance(UnattendedHostStarter::class.java)
    /**
     * Built once, so start and processExternalCommandLine parse against the same option set.
     */
    val cliOptions = buildNoLobbyStarterCliOptions()

    @JvmField
    val cliPrefix = decodeString(-2005145991, 2005167489, 73802712845147L.toInt())
    @JvmField
    val canonicalCommandName = decodeString(-2005145992, -2005163603, 73802712845147L.toInt())

    private const val RENEW_TIMEOUT = 300000L

    /**
     * Null passes through unchanged. A relative path is resolved against the process working
     * directory without normalization, so "proj" becomes "<cwd>/proj" and ".." segments stay in
     * place.
     */
    private fun ensureAbsolutePath(value: String?): String? {
      if (value == null) return null
      val path = Paths.get(value)
      return path.toAbsolutePath().toString()
    }
  }


  /**
   * Final, so no subclass can switch this starter to headless.
   */
  final override val isHeadless: Boolean
    get() = false

  override fun premain(args: List<String>) {
    // The shared helper runs before the base premain.
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  override suspend fun start(args: List<String>) {
    // Only subclasses that override isLegacy reach this warning; the base class always reports
    // false.
    if (isLegacy) {
      logger.warn(decodeString(884460360 - 19339, 884460360 - 49038, 70854959895202L.toInt()) +
                  commandNameFromExtension + decodeString(884460360 - 19338, -884460360 + 31918, 70854959895202L.toInt()))
    }
    // Receives the default port and the shared options before the base start runs.
    UnattendedStarterUtil.start(getDefaultPort(), args, cliOptions)
    super.start(args)
  }

  protected open val isLegacy: Boolean
    get() = false

  /**
   * Does not open a project directly: it replays the launch arguments through
   * processExternalCommandLine with a null current directory, so relative paths resolve against
   * the process working directory.
   */
  override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    span(decodeString(2028701460 - 65169, -2028701460 + 43004, 42801377764761L.toInt())) {
      publisher.appFrameCreated(args)
    }

    // Launched without waiting, so the usage collector runs alongside the command line processing
    // below.
    coroutineScope.launch {
      LifecycleUsageTriggerCollector.onIdeStart()
    }

    val result = processExternalCommandLine(args, null)
    // Read after processing, and used only on exit code 0, where processExternalCommandLine has
    // already required the same link to be non-null.
    val url = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()
    if (result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, url!!)
    }

    val message = result.message
    if (message != null) {
      logger.info(message)
      println(message)
    }

    // The exit is queued with invokeLater rather than called inline, so it runs after the current
    // work on the application thread.
    if (result.exitCode != 0) {
      application.invokeLater {
        application.exit(true, true, false)
      }
    }
  }

  /**
   * Always true, so external command lines are routed to processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  /**
   * Used whenever no 'p' option is given; subclasses may supply another port.
   */
  open fun getDefaultPort(): Port = FixedPort

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val parser = DefaultParser()

    var cliResult: CommandLine

    try {
      cliResult = parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      // A malformed command line does not throw; it returns the help text as an error result.
      return printHelpAndExitWithError(decodeString(-1249883520 - 34051, -1249883520 - 49310, 68894320470117L.toInt()), cliOptions)
    }

    if (cliResult.hasOption(decodeString(-1249883520 - 34052, 1249883520 + 33432, 68894320470117L.toInt()))) {
      return printHelpAndExitWithError(decodeString(-1249883520 - 34061, 1249883520 + 31504, 68894320470117L.toInt()), cliOptions)
    }

    logger.info(decodeString(-1249883520 - 34062, -1249883520 - 37279, 68894320470117L.toInt()))

    val instance = UnattendedModeManagerImpl.getInstance()

    // The lambda returns from the whole method when the value is not an integer: "-p abc" ends
    // processing with help, while "-p 5990" gives ExplicitPort(5990). No range check is made here.
    val port = cliResult.getOptionValue('p')?.let {
      ExplicitPort(it.toIntOrNull() ?: return printHelpAndExitWithError(decodeString(-1249883520 - 34051, -1249883520 - 49310, 68894320470117L.toInt()), cliOptions))
    } ?: getDefaultPort()
    // The value goes through InetAddress.getByName, which may do a name lookup; an unresolvable
    // name throws UnknownHostException here, before either try block.
    val address = cliResult.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // Collected messages are not fatal; they are only handed to prettyPrintLinks next to the
    // links.
    val errors = arrayListOf<String>()

    val sshHost = getSshLinkHost(cliResult)
    if (sshHost.error != null) {
      errors.add(sshHost.error)
    }

    val sshUser = getSshLinkUser(cliResult)
    if (sshUser.error != null) {
      errors.add(sshUser.error)
    }

    // A missing or non-numeric SSH port falls back to 22 and adds a warning to the printed errors.
    val sshPort = if (cliResult.getOptionValue(decodeString(-1249883520 - 34063, -1249883520 - 27074, 68894320470117L.toInt()))?.toIntOrNull() == null) {
      val warning = decodeString(-1249883520 - 34064, 1249883520 + 20793, 68894320470117L.toInt())
      logger.trace(warning)
      errors.add(warning)
      22
    }
    else {
      cliResult.getOptionValue(decodeString(-1249883520 - 34057, 1249883520 + 34290, 68894320470117L.toInt()))?.toIntOrNull()!!
    }

    // The first positional argument is counted too, so one positional argument or fewer means
    // there is no project path and the host only accepts connections.
    val connectOnly = cliResult.hasOption(decodeString(-1249883520 - 34058, -1249883520 - 29144, 68894320470117L.toInt())) || cliResult.args.size <= 1


    // More than three positional arguments throws instead of returning a CliResult.
    if (cliResult.args.size > 3) {
      throw IllegalStateException(decodeString(-1249883520 - 34059, -1249883520 - 48704, 68894320470117L.toInt()))
    }

    // Positional argument 1 is the project path and 2 is the value stored on the project further
    // down; both are made absolute, and either may be null.
    val projectPath: String? = ensureAbsolutePath(cliResult.args.getOrNull(1))
    val sessionClientSidesToWait: String? = ensureAbsolutePath(cliResult.args.getOrNull(2))
    TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(-1249883520 - 34070, -1249883520 - 35982, 68894320470117L.toInt())).use {
      val connectionDetails = try {
        // An initialization failure returns exit code 3 straight out of the method through
        // reportStartupException.
        instance.initUnattendedMode(address, port)
      }
      catch (t: Throwable) {
        return reportStartupException(t)
      }

      val pid = ProcessHandle.current().pid()
      // The process id is printed to stdout as well as logged.
      println(decodeString(-1249883520 - 34065, 1249883520 + 19528, 68894320470117L.toInt()) + pid)
      logger.info(decodeString(-1249883520 - 34066, -1249883520 - 32658, 68894320470117L.toInt()) + pid)
      logger.info(decodeString(-1249883520 - 34067, 1249883520 + 24111, 68894320470117L.toInt()) + connectionDetails.address.second)
      // the join token is a credential, so only a masked value goes to the log
      logger.info(decodeString(-1249883520 - 34068, -1249883520 - 38037, 68894320470117L.toInt()) + "<hidden>")
      // After a successful initialization the direct link must exist; a null here throws.
      val tcpLink = instance.remoteDevDirectLink()!!

      logger.info(decodeString(-1249883520 - 34077, 1249883520 + 37681, 68894320470117L.toInt()) + tcpLink)
      val homePath = PathManager.getHomePath()
      logger.info(decodeString(-1249883520 - 34079, 1249883520 + 46470, 68894320470117L.toInt()) + homePath)
      // Without a project path only the direct link is printed; no SSH based links are built.
      if (projectPath == null) {
        logger.info(decodeString(-1249883520 - 34075, -1249883520 - 25707, 68894320470117L.toInt()))
        prettyPrintLinks(tcpLink, null, null, errors)
      }
      else {
        logger.info(decodeString(-1249883520 - 34080, -1249883520 - 23403, 68894320470117L.toInt()) + projectPath)

        // Host and user may be detected or fallback values from the helpers below, and the port
        // may be the default 22.
        val sshLinkDetails = SshLinkConnectionDetails(homePath, projectPath, sshHost.value, sshPort, sshUser.value)

        // The HTTP and gateway URLs are built from the same parameters, so both describe the same
        // target.
        val linkHttp = RemoteDevProtocolUtil.createHttpUrl(sshLinkDetails.toParams())
        logger.info(decodeString(-1249883520 - 34073, -1249883520 - 45183, 68894320470117L.toInt()) + linkHttp)
        val linkLua = RemoteDevProtocolUtil.createGatewayUrl(sshLinkDetails.toParams())
        logger.info(decodeString(-1249883520 - 34074, 1249883520 + 31651, 68894320470117L.toInt()) + linkLua)

        // The links are published before they are printed.
        ConnectionLinks.getInstance().publishLinks(linkHttp, linkLua)
        prettyPrintLinks(tcpLink, linkHttp, linkLua, errors)
      }
    }

    // Any failure from here on, including the setting lookup, the dialog and opening the project,
    // is reported with exit code 3.
    try {
      // the setting value is resolved through a reflective lookup
      val lookupArgs = MethodLookup.packArguments(decodeString(-1249883520 - 34076, -1249883520 - 38752, 68894320470117L.toInt()))
      val lookupMethod = MethodLookup.resolveMethod(-6149369569387352536L, 68894320470117L)
      val settingValue = try {
        lookupMethod.invoke(null, *lookupArgs) as String?
      }
      catch (e: InvocationTargetException) {
        // The reflective wrapper is removed so that reportStartupException sees the real cause.
        throw e.targetException
      }
      // Only a result equal to true shows the dialog; null and false skip it.
      if (UnattendedModeManagerImpl.toBooleanWithNumerics(settingValue) == true) {
        // invokeAndWait blocks until the dialog is closed, so the project is not opened while it
        // is showing.
        application.invokeAndWait {
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decodeString(-1507698210 - 12983, 1507698210 - 7461, 52152280173056L.toInt()),
            title = decodeString(-1507698210 - 12986, 1507698210 - 2094, 52152280173056L.toInt()),
            options = arrayOf(decodeString(-1507698210 - 12984, -1507698210 - 2869, 52152280173056L.toInt())),
            icon = null,
            doNotAskOption = null)
        }
      }

      if (connectOnly || projectPath == null) {
        application.invokeLater {
          LuxHostService.getInstance().postponeWelcomeFrameShowing()
        }
      }
      else {
        // Status renewal starts before the project is opened.
        UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
        val project = instance.openProject(projectPath)
        // Stored even when null, under the key that the unattended mode manager defines.
        project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, sessionClientSidesToWait)
        logger.info(decodeString(-1249883520 - 34085, -1249883520 - 25967, 68894320470117L.toInt()) + projectPath +
                    decodeString(-1249883520 - 34086, -1249883520 - 46066, 68894320470117L.toInt()) + project.basePath)
      }
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }

    return CliResult.OK
  }

  /**
   * Empty by default. openProjectIfNeeded calls it with the application lifetime and the direct
   * link, and only on exit code 0.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) {

  }

  // option value if given, otherwise the detected one together with a warning
  private fun getSshLinkHost(cliResult: CommandLine): OptionWithError {
    // An explicit option value returns at once with no warning.
    var value = cliResult.getOptionValue(decodeString(-561241740 - 16849, -561241740 - 11450, 25988285837976L.toInt()))
    if (value != null) return OptionWithError(value)
    var warning: String? = null
    try {
      value = getSshHostAddress()
      warning = decodeString(-561241740 - 16852, -561241740 - 38186, 25988285837976L.toInt()) + value + decodeString(-561241740 - 16851, 561241740 + 16154,
                                                                                                                     25988285837976L.toInt())
      logger.trace(warning)
    }
    catch (e: IllegalStateException) {
      // When detection fails, neither catch sets a warning, so the fallback value below is
      // returned without adding anything to the printed errors.
      logger.warn(decodeString(-561241740 - 16838, 561241740 + 25721, 25988285837976L.toInt()) + e.message)
    }
    catch (t: Throwable) {
      logger.error(decodeString(-561241740 - 16837, -561241740 - 20324, 25988285837976L.toInt()), t)
    }
    // A null value after failed detection is replaced by a constant fallback string.
    return OptionWithError(value ?: decodeString(-561241740 - 16840, -561241740 - 26674, 25988285837976L.toInt()), warning)
  }

  // option value if given, otherwise the detected one together with a warning
  private fun getSshLinkUser(cliResult: CommandLine): OptionWithError {
    // Same flow as the host lookup, except that the user name comes from getUserName.
    var value = cliResult.getOptionValue(decodeString(-727307430 + 12055, -727307430 + 9453, 82273666217796L.toInt()))
    if (value != null) return OptionWithError(value)
    var warning: String? = null
    try {
      value = getUserName()
      warning = decodeString(-727307430 + 12060, 727307430 + 8371, 82273666217796L.toInt()) + value + decodeString(-727307430 + 12061, -727307430 + 2129,
                                                                                                                   82273666217796L.toInt())
      logger.trace(warning)
    }
    catch (e: IllegalStateException) {
      // A failed user name lookup is logged but not reported among the printed errors.
      logger.warn(decodeString(-727307430 + 12058, 727307430 + 1882, 82273666217796L.toInt()) + e.message)
    }
    catch (t: Throwable) {
      logger.error(decodeString(-727307430 + 12059, 727307430 + 5300, 82273666217796L.toInt()), t)
    }
    return OptionWithError(value ?: decodeString(-727307430 + 12048, 727307430 - 19974, 82273666217796L.toInt()), warning)
  }

  private fun logStartupException(t: Throwable) {
    // Cancellation and control flow exceptions are logged without their throwable, so no stack
    // trace is written for them; any other exception is logged with it.
    when (t) {
      is ProcessCanceledException -> logger.error(decodeString(-642898350 + 13285, -642898350 + 17447, 102176629077784L.toInt()))

      is ControlFlowException -> logger.error(decodeString(-642898350 + 13282, -642898350 + 22546, 102176629077784L.toInt()))

      else -> {
        logger.error(decodeString(-642898350 + 13283, 642898350 - 15264, 102176629077784L.toInt()), t)
      }
    }
  }

  /**
   * Joins the message and the full stack trace into one text and prints it to stderr between two
   * marker lines. It also logs the exception and returns that text with exit code 3. A null
   * message is concatenated as "null".
   */
  private fun reportStartupException(t: Throwable): CliResult {
    val errorMessage = t.message
    val errorDetails = t.stackTraceToString()
    val combinedError = decodeString(-237367770 - 7871, -237367770 - 21894, 115607397302861L.toInt()) + errorMessage +
                        decodeString(-237367770 - 7872, 237367770 + 9628, 115607397302861L.toInt()) + errorDetails
    System.err.println(decodeString(-237367770 - 7873, 237367770 + 15739, 115607397302861L.toInt()))
    System.err.println(combinedError)
    System.err.println(decodeString(-237367770 - 7874, 237367770 + 12889, 115607397302861L.toInt()))
    logStartupException(t)
    return CliResult(3, combinedError)
  }
}

// The string table of this class is not in the sources, so no string of it can be decoded.
private fun decodeString(id: Int, seed: Int, key: Int): String =
  throw IllegalStateException("The string table of UnattendedHostStarter is not in the sources")
