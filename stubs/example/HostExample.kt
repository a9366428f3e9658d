// The host's part, as a short example: the host loads the starters by command name and its control center calls
// the control-center parts. The first argument names the part; this main creates it and calls it as the host would.
package example

import com.intellij.ide.applicationStarters
import com.intellij.ide.findStarter
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.ShowDialogStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostStarter
import com.jetbrains.rdserver.unattendedHost.UnattendedHostUniversalStarter
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayAdditionalInfo
import com.jetbrains.rdserver.unattendedHost.customization.controlCenter.GatewayControlCenterProvider
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.createPortForwardingTabState
import kotlinx.coroutines.runBlocking
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  applicationStarters["host"] = UnattendedHostStarter::class.java
  applicationStarters["universal"] = UnattendedHostUniversalStarter::class.java
  applicationStarters["dialog"] = ShowDialogStarter::class.java
  val commandLine = args.toList()
  try {
    when (commandLine.firstOrNull()) {
      "host", "universal" -> runBlocking {
        val starter = findStarter(commandLine[0]) as ModernApplicationStarter
        starter.premain(commandLine)
        starter.start(commandLine)
      }
      "dialog" -> runBlocking {
        // a second launch hands its command line to the running host
        val result = findStarter("dialog")!!.processExternalCommandLine(commandLine, null)
        println("host: exit code ${result.exitCode}")
      }
      "control-center" -> {
        val (short, maxLength, long) = commandLine.drop(1)
        val info = GatewayAdditionalInfo.create(object : GatewayControlCenterProvider {
          override val hostnameShort = short
          override val hostnameShortMaxLength = maxLength.toInt()
          override val hostnameLong = long
        })
        println("hostnameShort=${info.hostnameShort.value} hostnameShortMaxLength=${info.hostnameShortMaxLength.value} " +
                "hostnameLong=${info.hostnameLong.value}")
      }
      "ports" -> {
        val state = createPortForwardingTabState(Lifetime.Eternal)
        val manager = PerClientPortForwardingManager.getInstance(application.controllerSession)
        val direct = ForwardedPort(8080, PortConfiguration.PerClientForwarding)
        manager.addPort(direct)
        manager.addPort(ForwardedPort(3000, PortConfiguration.PerClientReversedForwarding))
        manager.changeState(direct, ServerSocketPortState.Assigned(18080))
        state.allForwardedPorts.forEach {
          println("${it.name} ${it.targetPortValueProperty.value} -> ${it.counterpartPortValueProperty.value} ${it.statusProperty.status.value}")
        }
      }
      else -> println("usage: host|universal|dialog|control-center|ports ARGS")
    }
  }
  catch (t: Throwable) {
    val causes = generateSequence(t) { it.cause }
    val where = causes.last().stackTrace.firstOrNull { it.className.startsWith("com.jetbrains.rdserver") }?.className
    println("host: the part stopped in $where: " + causes.joinToString(" <- "))
    exitProcess(1)
  }
}
