/*
 * Backs one row of the port forwarding table with reactive properties and builds the row's
 * controls from them. A ForwardedPort held in forwardedPortProperty is copied into the target
 * port, name and description properties by reset, which subclasses extend through onReset, and
 * name and description edits are written back to the port's presentation. Socket state enters
 * through updateStateDependentData, which sets the status; every status change runs reset and
 * rebuilds the local-port cell as a link, a validated text box or an error label. asLineInTable
 * creates the row's controls and orders them by the requested columns, and validation results of
 * the port text boxes feed hasError.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.intellij.icons.AllIcons
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.portForwardingModel
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeGrid
import com.jetbrains.ide.model.uiautomation.BeLink
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortForwardingManager
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.Assigned
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.FailedToAssign
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState.NotAssigned
import com.jetbrains.rd.ui.bedsl.link
import com.jetbrains.rd.ui.bedsl.dsl.horizontalGrid
import com.jetbrains.rd.ui.bedsl.dsl.icon
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.richText
import com.jetbrains.rd.ui.bedsl.dsl.setElement
import com.jetbrains.rd.ui.bedsl.dsl.textBox
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withValidationRule
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.dsl.util.ValidationCheckResult
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IOptPropertyView
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseWithPrev
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.whenTrue
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.portForwarding.PortForwardingConfiguration
import com.jetbrains.rdserver.portForwarding.internal.ForwardedPortsFilter
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.unattendedHost.controllerSession
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingBackendControlCenterColumns
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatus
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.PortForwardingStatusProperty
import javax.swing.Icon

/**
 * Subclasses choose which side is the target and which the counterpart by supplying the prefixes,
 * value properties and cell controls. Every subscription the base class makes, including the ones
 * renewed by reset, ends with lifetime.
 */
abstract class ForwardedPortUiData(val lifetime: Lifetime,
                                            forwardedPort: ForwardedPort? = null
) {


  /**
   * The port this row shows, or null when there is none yet. Replacing one non-null port with
   * another runs reset through the init block.
   */
  val forwardedPortProperty = Property(forwardedPort)

  /**
   * Carries the status and the icon shown for it. createLocalPortWithUrl re-renders the local cell
   * on each status change, and updatePortStatus writes the icon.
   */
  val statusProperty = PortForwardingStatusProperty()

  /**
   * Text of the remote port box. Empty means no port; advisePortValueUpdate writes "" for any
   * value that is not a valid port.
   */
  internal val remotePortValueProperty = Property("")
  /**
   * Text of the local port cell. For an exposed port it holds the exposed URL instead of a number.
   */
  internal val localPortValueProperty = Property("")

  val nameProperty: IProperty<String> = Property("")

  val isReadOnlyProperty: IProperty<Boolean> = Property(false)

  val descriptionProperty: IProperty<String> = Property("")
  /**
   * next() ends the previous lifetime, so only the latest port's name write-back subscription
   * stays active.
   */
  private val nameLifetimes = SequentialLifetimes(lifetime)
  private val descriptionLifetimes = SequentialLifetimes(lifetime)

  val tooltipProperty = Property("")

  /**
   * Set by the validation results of both the remote and the local port text boxes, so it reflects
   * whichever box validated last.
   */
  private val myHasError: IOptProperty<Boolean> = OptProperty(false)
  val hasError: IOptPropertyView<Boolean> get() = myHasError

  abstract val name: String

  abstract val targetPortPrefix: String

  abstract val targetPortValueProperty: IProperty<String>

  abstract val counterpartPortPrefix: String

  abstract val counterpartPortValueProperty: IProperty<String>

  abstract val isReadOnly: Boolean

  abstract fun getTargetPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun getCounterpartPortControl(localPortUrl: BeGrid, remotePortTextBox: BeTextBox): BeControl

  abstract fun onReset(forwardedPort: ForwardedPort)

  abstract val portToForwardOrNull: Int?

  abstract val preferredServerSocketPortNumberOrNull: Int?

  init {
    // The first advise delivers no previous value, and a change away from null also has a null
    // previous value, so neither runs reset here. Only replacing a non-null port does.
    forwardedPortProperty.adviseWithPrev(lifetime) { prev, _ ->
      if (prev.asNullable != null) {
        reset()
      }
    }
  }

  /**
   * Mirrors the source box into the other property, but only when the text parses as an Int inside
   * PortForwardingConfiguration.validPortsRange; otherwise the target receives "". Example: "8080"
   * (if in range) is copied unchanged, "abc" becomes "".
   */
  protected fun advisePortValueUpdate(lifetime: Lifetime,
                                      sourcePortProperty: IProperty<String>,
                                      portToUpdateProperty: IProperty<String>) {
    sourcePortProperty.advise(lifetime) { portValue ->
      val portNumber = portValue.toIntOrNull()
      val preparedPortValue = if (portNumber != null && isPortNumberValid(portNumber)) portValue else ""
      portToUpdateProperty.set(preparedPortValue)
    }
  }

  /**
   * Returns the port only when the text parses and the number is in the valid range, logging each
   * step at debug level. Example: "abc" fails toIntOrNull and returns null before the range check.
   */
  protected fun getValidPortNumberOrNull(portString: String): Int? {
    val port = portString.toIntOrNull()
    logger.debug { decodeString(-1636933230 - 33369, -1636933230 - 48851, 12191775166513L.toInt()) + port }
    if (port == null)
    {
      logger.debug { decodeString(-1636933230 - 33364, 1636933230 + 36302, 12191775166513L.toInt()) + portString }
      return null
    }
    val isPortValid = isPortNumberValid(port)
    logger.debug {
      decodeString(-1636933230 - 33363, -1636933230 - 37150, 12191775166513L.toInt()) + portString +
      decodeString(-1636933230 - 33366, -1636933230 - 55334, 12191775166513L.toInt()) + isPortValid
    }
    if (!isPortValid) return null
    logger.debug { decodeString(-1636933230 - 33365, 1636933230 + 25631, 12191775166513L.toInt()) + port }
    return port
  }

  /**
   * Maps the socket state to a UI status. Only Assigned also writes the bound port number into the
   * counterpart property, so the counterpart shows the port actually taken. Setting the status
   * triggers the subscriber in createLocalPortWithUrl.
   */
  fun updateStateDependentData(newState: ServerSocketPortState) {
    val uiStatus = when (newState) {
      is Assigned -> {
        counterpartPortValueProperty.set(newState.port.toString())
        PortForwardingStatus.Success
      }
      is FailedToAssign -> PortForwardingStatus.Error(newState.reason)
      is NotAssigned -> PortForwardingStatus.Pending
    }

    statusProperty.status.set(uiStatus)
  }

  /**
   * Creates a new set of controls on each call, bound to the given lifetime. A null column set
   * gives an empty row, and the iteration order of the set decides the cell order.
   */
  fun asLineInTable(lifetime: Lifetime, columns: Set<PortForwardingBackendControlCenterColumns>?): List<BeControl> {
    val status = lifetime.icon(statusProperty.icon)
    tooltipProperty.flowInto(lifetime, status.tooltip)

    val name = textBox(nameProperty, lifetime)

    // Normalises the prefix to one capital letter. Example: "REMOTE PORT" becomes "remote port"
    // and then "Remote port".
    val fixedTargetPortPrefix = targetPortPrefix.lowercase().replaceFirstChar(Char::titlecaseChar)
    val targetPortPrefix = richText(fixedTargetPortPrefix.toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    // The counterpart prefix is only lowercased, so "Local" is shown as "local".
    val counterpartPortPrefix = richText(counterpartPortPrefix.lowercase().toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))
      .withMargin(BeMarginsBuilder.margin(20, 0, 20, 0))

    val arrowMark  = richText("".toRichText(SimpleTextAttributes.GRAY_ATTRIBUTES))

    // The remote box is built first because createLocalPortWithUrl and both subclass control
    // factories need it. The status subscriber may disable it later.
    val remotePortValueTextBox = createRemotePortTextBox(lifetime, remotePortValueProperty)

    // The name box is passed in so the read-only handler can disable it together with the port
    // cells.
    val localPortValueGrid = createLocalPortWithUrl(lifetime, remotePortValueTextBox, name)

    val targetPortControl = getTargetPortControl(localPortValueGrid, remotePortValueTextBox)

    val counterpartPortControl = getCounterpartPortControl(localPortValueGrid, remotePortValueTextBox)
    // The when covers every column value, so each requested column maps to exactly one control.
    return columns?.map {
      when (it) {
        PortForwardingBackendControlCenterColumns.STATUS -> status
        PortForwardingBackendControlCenterColumns.TARGET_PORT_PREFIX_TEXT -> targetPortPrefix
        PortForwardingBackendControlCenterColumns.TARGET_PORT_VALUE -> targetPortControl
        PortForwardingBackendControlCenterColumns.ARROW_TEXT -> arrowMark
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_PREFIX_TEXT -> counterpartPortPrefix
        PortForwardingBackendControlCenterColumns.COUNTERPART_PORT_VALUE -> counterpartPortControl
        PortForwardingBackendControlCenterColumns.NAME -> name
      }
    } ?: emptyList()
  }

  /**
   * Local port check. A blank value passes, so the local port may stay empty. Anything else must
   * pass validatePortString and must not be a frontend port already listed by the session's port
   * forwarding manager.
   */
  open fun getLocalPortTextBoxValidator() : (String) -> ValidationCheckResult {
    return fun(portString: String): ValidationCheckResult {
      if (portString.isBlank()) return ValidationCheckResult(states = ValidationStates.validationPassed)
      val portStringValidationCheck = validatePortString(portString)

      if (portStringValidationCheck.states == ValidationStates.validationPassed) {
        val portNumber = portString.toIntOrNull() ?: return ValidationCheckResult(
          SplitBackendBundle.message(decodeString(1628413680 + 55562, -1628413680 - 33069, 70786984458456L.toInt())),
          states = ValidationStates.validationError)

        // Looks the port up in the manager's current port list on every validation, so the result
        // follows ports added or removed elsewhere.
        return if (isFrontendPortAlreadyForwarded(portNumber)) {
          ValidationCheckResult(
            SplitBackendBundle.message(decodeString(1628413680 + 55561, 1628413680 + 25178, 70786984458456L.toInt())),
            states = ValidationStates.validationError)
        }
        else return ValidationCheckResult(states = ValidationStates.validationPassed)
      } else
        return portStringValidationCheck
    }
  }

  /**
   * Remote port check. Unlike the local check there is no blank exemption: "" fails toIntOrNull
   * inside validatePortString and gets the parse error.
   */
  open fun getRemotePortTextBoxValidator() : (String) -> ValidationCheckResult {
    return fun(portString: String): ValidationCheckResult {
      val portStringValidationCheck = validatePortString(portString)

      if (portStringValidationCheck.states == ValidationStates.validationPassed) {
        // toInt cannot throw here, because validatePortString only passes text that toIntOrNull
        // has already parsed.
        return if (isBackendPortAlreadyForwarded(portString.toInt())) {
          ValidationCheckResult(
            SplitBackendBundle.message(decodeString(1599709350 - 5592, -1599709350 - 8532, 13165674481134L.toInt())),
            states = ValidationStates.validationError)
        }
        else return ValidationCheckResult(states = ValidationStates.validationPassed)
      } else
        return portStringValidationCheck
    }
  }

  /**
   * Does nothing while no port is set. The subclass hook runs last, so onReset sees the base
   * properties already updated. It is also called on every status change from
   * createLocalPortWithUrl.
   */
  fun reset() {
    val forwardedPort = forwardedPortProperty.value ?: return

    updateTargetPortValueProperty(forwardedPort)

    updateNameProperty(forwardedPort)

    updateDescriptionProperty(forwardedPort)

    onReset(forwardedPort)
  }

  private fun updateTargetPortValueProperty(forwardedPort: ForwardedPort) {
    // Example: target port number 8080 becomes the text "8080".
    targetPortValueProperty.set(forwardedPort.targetPortNumber.toString())
  }

  private fun updateNameProperty(forwardedPort: ForwardedPort) {
    // Ends the old port's write-back subscription before the new name is set, so that set cannot
    // overwrite the previous port's presentation name.
    val nameLifetime = nameLifetimes.next()
    // A null presentation name is shown as an empty box.
    nameProperty.set(forwardedPort.presentation.name ?: "")

    // Every later edit to the name box is stored in this port's presentation until the next reset
    // ends this lifetime.
    nameProperty.advise(nameLifetime) { value ->
      forwardedPort.presentation.name = value
    }
  }

  private fun updateDescriptionProperty(forwardedPort: ForwardedPort) {
    // Same order as for the name: the old description subscription ends before the new text is
    // set.
    val descriptionLifetime = descriptionLifetimes.next()
    descriptionProperty.set(forwardedPort.presentation.description ?: "")

    descriptionProperty.advise(descriptionLifetime) { value ->
      forwardedPort.presentation.description = value
    }
  }

  /**
   * Wires three subscriptions that keep one grid cell current. A status change runs reset and
   * redraws the cell. A port change draws an exposed URL link or redraws by the current status.
   * The read-only flag turning true disables the row.
   */
  protected fun createLocalPortWithUrl (lifetime: Lifetime,
                        remotePortValueTextBox: BeTextBox,
                        nameTextBox: BeTextBox): BeGrid {
    val localPortWithUrlGrid = horizontalGrid { }

    // reset comes first so the port properties are fresh before updatePortStatus reads them.
    statusProperty.status.advise(lifetime) { status ->
      reset()

      updatePortStatus(status, remotePortValueTextBox, localPortWithUrlGrid)
    }

    forwardedPortProperty.advise(lifetime){ portConfiguration: ForwardedPort? ->
      if (portConfiguration != null && portConfiguration.configuration.isExposedPort) {
        // The cast succeeds only when the configuration is a PortConfiguration.UrlExposure; any
        // other type throws ClassCastException.
        updateRowAsExposed(portConfiguration.configuration as PortConfiguration.UrlExposure, remotePortValueTextBox, localPortWithUrlGrid)

        // Skips the status-based redraw so the exposed link stays in the cell.
        return@advise
      }

      updatePortStatus(statusProperty.status.value, remotePortValueTextBox, localPortWithUrlGrid)
    }

    // Runs each time the flag becomes true while the lifetime is alive.
    isReadOnlyProperty.whenTrue(lifetime) { _ ->
      updateRowAsReadonly(remotePortValueTextBox, localPortWithUrlGrid, nameTextBox)
    }

    return localPortWithUrlGrid
  }

  /**
   * Shows the exposed URL both as link text and as link target, and disables both port cells so
   * the row cannot be edited.
   */
  private fun updateRowAsExposed(portConfiguration: PortConfiguration.UrlExposure,
                                 remotePortValueTextBox: BeTextBox,
                                 localPortWithUrlGrid: BeGrid) {
    localPortValueProperty.set(portConfiguration.exposedUrl)

    localPortWithUrlGrid.setElement(link(localPortValueProperty.value, lifetime, portConfiguration.exposedUrl))

    remotePortValueTextBox.enabled.set(false)

    localPortWithUrlGrid.enabled.set(false)
  }

  /**
   * Replaces the local cell with a link built from the current port values, disables the remote
   * box, the local cell and the name box, and sets the read-only tooltip. That tooltip reaches the
   * status icon through the flowInto in asLineInTable.
   */
  private fun updateRowAsReadonly(remotePortValueTextBox: BeTextBox,
                                  localPortWithUrlGrid: BeGrid,
                                  nameTextBox: BeTextBox) {
    tooltipProperty.set(getReadOnlyTooltipText())

    val configuration = forwardedPortProperty.value

    // With no port yet, the cell keeps its current element and is only disabled.
    if (configuration != null) {
      localPortWithUrlGrid.setElement(
        createLocalUrlLink(lifetime, configuration, localPortValueProperty.value, remotePortValueProperty.value))
    }

    remotePortValueTextBox.enabled.set(false)

    localPortWithUrlGrid.enabled.set(false)

    nameTextBox.enabled.set(false)
  }

  /**
   * Reverse-forwarded per-client ports get a link that opens on the client. All other ports get a
   * plain link whose target is built from the remote port.
   */
  private fun createLocalUrlLink(lifetime: Lifetime,
                                 forwardedPort: ForwardedPort,
                                 localPortValue: String,
                                 remotePortValue: String): BeLink {
    val configuration = forwardedPort.configuration

    if (configuration.isPerClientReversedForwardedPort)  {
      return createReversePortLocalUrlLink(lifetime, localPortValue)
    }
    else {
      return createDirectPortLocalUrlLink(lifetime, localPortValue, remotePortValue)
    }
  }

  /**
   * The link text is the local port value, while the target is a fixed prefix followed by the
   * remote port value.
   */
  private fun createDirectPortLocalUrlLink(lifetime: Lifetime, localPortValue: String, remotePortValue: String): BeLink {
    return link(localPortValue, lifetime,
                decodeString(779080080 + 30499, 779080080 + 24118, 133475477751712L.toInt()) + remotePortValue)
  }

  /**
   * Clicking does not open anything on the backend. It fires openUrlInBrowser on the controller
   * session's port forwarding model with a fixed prefix followed by the local port value.
   */
  private fun createReversePortLocalUrlLink(lifetime: Lifetime, localPortValue: String): BeLink {
    return link(localPortValue, lifetime) { // on click:
      application // frontend url should be open on the client side
        .controllerSession
        .protocol
        .portForwardingModel
        .openUrlInBrowser
        .fire(decodeString(-1426041600 - 3576, 1426041600 - 7546, 127984304392208L.toInt()) + localPortValue)
    }
  }

  /**
   * The validator comes from the open getRemotePortTextBoxValidator, so a subclass override
   * applies here. Every validation result updates myHasError.
   */
  private fun createRemotePortTextBox(lifetime: Lifetime, portProperty: IProperty<String>): BeTextBox {
    val remotePortTextBoxValidator = getRemotePortTextBoxValidator()
    return textBox(portProperty, lifetime)
      .withValidationRule(lifetime, remotePortTextBoxValidator)
      .apply {
        validationResult.advise(lifetime) { result ->
          myHasError.set(result.state != ValidationStates.validationPassed)
        }
      }
  }

  /**
   * Shared format and range check. Non-numeric text gets one message, and an out-of-range number
   * gets another that is given the number and the range text as arguments. Example: "abc" fails at
   * toIntOrNull and never reaches the range check.
   */
  protected fun validatePortString(portString: String): ValidationCheckResult {
    val portNumber = portString.toIntOrNull() ?: return ValidationCheckResult(
      SplitBackendBundle.message(decodeString(261484650 - 29329, 261484650 - 59536, 131353246249678L.toInt())),
      states = ValidationStates.validationError)

    if (!isPortNumberValid(portNumber)) return ValidationCheckResult(
      PlatformSplitBundle.message(decodeString(261484650 - 29330, 261484650 - 45281, 131353246249678L.toInt()),
              portNumber,
              PortForwardingConfiguration.validPortsRange.toString()),
      states = ValidationStates.validationError)
    // Reached only when the text parses and the number lies in
    // PortForwardingConfiguration.validPortsRange.
    return ValidationCheckResult(states = ValidationStates.validationPassed)
  }

  /**
   * Takes the controller session's current ports from PerClientPortForwardingManager and treats
   * any match from the backend filter as already forwarded.
   */
  private fun isBackendPortAlreadyForwarded(port: Int): Boolean {
    return ForwardedPortsFilter
      .filterBackendForwardedPorts(PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts(), port)
      .isNotEmpty()
  }

  /**
   * Same as the backend check, but matches through the frontend filter.
   */
  private fun isFrontendPortAlreadyForwarded(port: Int): Boolean {
    return ForwardedPortsFilter
      .filterFrontendForwardedPorts(PerClientPortForwardingManager.getInstance(application.controllerSession).getPorts(), port)
      .isNotEmpty()
  }

  /**
   * Starts from the error icon and tooltip and overrides them per status, then publishes both.
   * Success with no port therefore keeps the error icon and error tooltip. Success disables the
   * remote box, Pending shows an editable local box, and Error shows a label.
   */
  private fun updatePortStatus(
    status: PortForwardingStatus,
    remotePortValueTextBox: BeTextBox,
    localPortWithUrlGrid: BeGrid
  ) {

    var icon: Icon? = errorIcon
    var tooltip: String = getErrorTooltipMessage()

    val forwardedPort = forwardedPortProperty.value
    val localPortValue = localPortValueProperty.value
    val remotePortValue = remotePortValueProperty.value

    when (status) {
      is PortForwardingStatus.Success -> {
        remotePortValueTextBox.enabled.set(false)

        if (forwardedPort != null) {
          localPortWithUrlGrid.setElement(createLocalUrlLink(lifetime, forwardedPort, localPortValue, remotePortValue))
          // A port's own presentation icon and tooltip take precedence over the generic forwarded
          // ones.
          icon = forwardedPort.presentation.icon ?: forwardedIcon
          tooltip = forwardedPort.presentation.tooltip ?: getForwardedStateTooltipMessage()
        }

      }

      is PortForwardingStatus.Pending -> {
        icon = status.defaultIcon
        tooltip = status.getMessage(forwardedPort)

        // A new validated text box is created on each Pending render, bound to
        // localPortValueProperty and the row lifetime, and it also feeds myHasError.
        val localPortTextBoxValidator = getLocalPortTextBoxValidator()
        localPortWithUrlGrid.setElement(textBox(localPortValueProperty, lifetime)
                                          .withValidationRule(lifetime, localPortTextBoxValidator)
                                          .apply {
                                            validationResult.advise(lifetime) { result ->
                                              myHasError.set(result.state != ValidationStates.validationPassed)
                                            }
                                          })
      }

      is PortForwardingStatus.Error -> {
        icon = errorIcon
        // The Error reason is not shown; the label and tooltip use the generic error message.
        localPortWithUrlGrid.setElement(label(getErrorTooltipMessage()))
        tooltip = getErrorTooltipMessage()
      }
    }

    // tooltipProperty flows into the status icon's tooltip, and statusProperty.icon is the icon
    // shown in the status column.
    tooltipProperty.set(tooltip)
    statusProperty.icon.set(icon)
  }

  companion object {
    // Obfuscated string table of this class, unpacked from two length-prefixed blobs.
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(40).also { table ->
      val nextSlot = unpackStrings(table, 0, "", 8, 83) { stringMask(it) }
      // unpackStrings returns the slot after the last one it wrote, so the second blob fills the
      // table right after the first.
      unpackStrings(table, nextSlot, "", 12, 62) { stringMask(it) }
    }
    /**
     * Cache parallel to encodedStrings. decodeEntry fills an index the first time it is requested
     * and returns the cached string afterwards.
     */
    private val decodedStrings = arrayOfNulls<String>(40)

    // Obfuscated bundle keys of the tooltip messages.
    private val encodedTooltipKeys: Array<String?> = arrayOfNulls<String>(3).also { table ->
      unpackStrings(table, 0, "", 59, 58) { tooltipKeyMask(it) }
    }
    /**
     * Cache parallel to encodedTooltipKeys, filled lazily in the same way.
     */
    private val decodedTooltipKeys = arrayOfNulls<String>(3)

    private val logger = Logger.getInstance(Companion::class.java)

    private val errorIcon: Icon = AllIcons.General.BalloonError
    /**
     * The only range rule in this class; every check above goes through it.
     */
    private fun isPortNumberValid(portNumber: Int): Boolean = portNumber in PortForwardingConfiguration.validPortsRange

    /**
     * Resolves the key through decodeTooltipKey each call, but decodeEntry decodes only once per
     * index.
     */
    private fun getErrorTooltipMessage() =
      SplitBackendBundle.message(decodeTooltipKey(2074707030 + 9787, 2074707030 + 10373, 3459523406084L.toInt()))
    private fun getForwardedStateTooltipMessage() =
      SplitBackendBundle.message(decodeTooltipKey(1525130520 - 45780, -1525130520 + 60563, 104163071930832L.toInt()))
    private val forwardedIcon: Icon = AllIcons.General.InspectionsOK

    private fun getReadOnlyTooltipText(): String =
      SplitBackendBundle.message(decodeTooltipKey(-1997768940 - 5439, -1997768940 - 1981, 132175620743746L.toInt()))

    /**
     * The table index is id xor salt xor a constant, cut to 16 bits, so it must land inside the 40
     * slots of the table. seed and salt then set the starting keys.
     */
    private fun decodeString(id: Int, seed: Int, salt: Int): String =
      decodeEntry(encodedStrings, decodedStrings, (id xor salt xor 0x4f03) and 0xffff, seed, salt) { stringSubstitution(it) }

    /**
     * Same scheme as decodeString, with its own mask constant, table, cache and substitution.
     */
    private fun decodeTooltipKey(id: Int, seed: Int, salt: Int): String =
      decodeEntry(encodedTooltipKeys, decodedTooltipKeys, (id xor salt xor 0x4395) and 0xffff, seed, salt) { tooltipKeySubstitution(it) }

    // Splits a blob into segments, each followed by the length of the next one, and XORs every segment.
    private fun unpackStrings(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int, mask: (Int) -> Int): Int {
      // The XOR key per character is key xor mask(position % 7), so the mask repeats every seven
      // characters. The character after each segment gives the next segment's length, and the loop
      // ends once offset reaches the end of the blob.
      var slot = start
      var length = firstLength
      var offset = 0
      while (true) {
        val chars = blob.substring(offset, offset + length).toCharArray()
        for (position in chars.indices) {
          chars[position] = (chars[position].code xor (key xor mask(position % 7))).toChar()
        }
        // Interning makes decoded strings share instances with equal literals.
        table[slot++] = String(chars).intern()
        offset += length
        if (offset >= blob.length) return slot
        length = blob[offset].code
        offset++
      }
    }

    // Lazily decodes a table entry with two rolling keys derived from the call-site seed and salt.
    private fun decodeEntry(encoded: Array<String?>, decoded: Array<String?>, index: Int, seed: Int, salt: Int, substitution: (Int) -> Int): String {
      // Decodes an index only once; later calls return the cached value.
      if (decoded[index] == null) {
        val chars = encoded[index]!!.toCharArray()
        // The low byte of the first encoded character, passed through the substitution, gives a
        // shift that is subtracted from both starting keys.
        val shift = substitution(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Even positions start from the low byte of seed xor salt, odd positions from the second
        // byte. A negative result wraps into 0..255. Example: low byte 10 with shift 30 gives -20,
        // then 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by three, then mixes in the decoded character. Example:
            // key 1 becomes 32 before the xor, so each character's key depends on the characters
            // before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        decoded[index] = String(chars).intern()
      }
      return decoded[index]!!
    }

    /**
     * Only positions 0 to 5 have their own value. Since callers pass position % 7, position 6
     * falls to the else branch.
     */
    private fun stringMask(position: Int): Int = when (position) {
      0 -> 23
      1 -> 6
      2 -> 40
      3 -> 60
      4 -> 57
      5 -> 40
      else -> 42
    }

    /**
     * Same shape as stringMask with different values; position 6 again uses the else branch.
     */
    private fun tooltipKeyMask(position: Int): Int = when (position) {
      0 -> 65
      1 -> 105
      2 -> 77
      3 -> 79
      4 -> 98
      5 -> 31
      else -> 9
    }

    /**
     * Covers 0 to 254 explicitly, with 255 taking the else branch. Callers mask the input with
     * 0xff, so every call hits one of these cases.
     */
    private fun stringSubstitution(value: Int): Int = when (value) {
      0 -> 161
      1 -> 49
      2 -> 135
      3 -> 62
      4 -> 151
      5 -> 126
      6 -> 60
      7 -> 176
      8 -> 119
      9 -> 131
      10 -> 52
      11 -> 132
      12 -> 120
      13 -> 255
      14 -> 143
      15 -> 34
      16 -> 30
      17 -> 85
      18 -> 33
      19 -> 12
      20 -> 205
      21 -> 217
      22 -> 236
      23 -> 127
      24 -> 219
      25 -> 129
      26 -> 114
      27 -> 63
      28 -> 47
      29 -> 168
      30 -> 27
      31 -> 186
      32 -> 152
      33 -> 46
      34 -> 172
      35 -> 16
      36 -> 240
      37 -> 99
      38 -> 208
      39 -> 116
      40 -> 179
      41 -> 90
      42 -> 145
      43 -> 244
      44 -> 84
      45 -> 115
      46 -> 234
      47 -> 0
      48 -> 89
      49 -> 207
      50 -> 144
      51 -> 59
      52 -> 21
      53 -> 67
      54 -> 183
      55 -> 231
      56 -> 96
      57 -> 224
      58 -> 232
      59 -> 155
      60 -> 140
      61 -> 137
      62 -> 23
      63 -> 185
      64 -> 163
      65 -> 195
      66 -> 112
      67 -> 184
      68 -> 227
      69 -> 79
      70 -> 6
      71 -> 103
      72 -> 204
      73 -> 51
      74 -> 210
      75 -> 248
      76 -> 32
      77 -> 221
      78 -> 9
      79 -> 14
      80 -> 109
      81 -> 117
      82 -> 50
      83 -> 40
      84 -> 45
      85 -> 13
      86 -> 252
      87 -> 250
      88 -> 209
      89 -> 53
      90 -> 41
      91 -> 160
      92 -> 251
      93 -> 181
      94 -> 80
      95 -> 196
      96 -> 10
      97 -> 61
      98 -> 105
      99 -> 58
      100 -> 36
      101 -> 2
      102 -> 111
      103 -> 170
      104 -> 157
      105 -> 253
      106 -> 197
      107 -> 230
      108 -> 125
      109 -> 15
      110 -> 206
      111 -> 92
      112 -> 142
      113 -> 156
      114 -> 162
      115 -> 106
      116 -> 203
      117 -> 223
      118 -> 245
      119 -> 31
      120 -> 178
      121 -> 66
      122 -> 91
      123 -> 158
      124 -> 71
      125 -> 247
      126 -> 121
      127 -> 56
      128 -> 213
      129 -> 73
      130 -> 81
      131 -> 11
      132 -> 19
      133 -> 42
      134 -> 65
      135 -> 88
      136 -> 164
      137 -> 192
      138 -> 159
      139 -> 28
      140 -> 54
      141 -> 69
      142 -> 57
      143 -> 68
      144 -> 128
      145 -> 136
      146 -> 124
      147 -> 222
      148 -> 154
      149 -> 102
      150 -> 173
      151 -> 55
      152 -> 130
      153 -> 226
      154 -> 82
      155 -> 17
      156 -> 123
      157 -> 87
      158 -> 254
      159 -> 188
      160 -> 4
      161 -> 228
      162 -> 3
      163 -> 78
      164 -> 110
      165 -> 72
      166 -> 76
      167 -> 148
      168 -> 24
      169 -> 202
      170 -> 150
      171 -> 212
      172 -> 7
      173 -> 191
      174 -> 64
      175 -> 246
      176 -> 44
      177 -> 149
      178 -> 98
      179 -> 122
      180 -> 174
      181 -> 180
      182 -> 86
      183 -> 233
      184 -> 238
      185 -> 93
      186 -> 18
      187 -> 97
      188 -> 153
      189 -> 200
      190 -> 108
      191 -> 249
      192 -> 75
      193 -> 107
      194 -> 193
      195 -> 165
      196 -> 25
      197 -> 113
      198 -> 229
      199 -> 37
      200 -> 29
      201 -> 74
      202 -> 214
      203 -> 198
      204 -> 243
      205 -> 100
      206 -> 171
      207 -> 167
      208 -> 43
      209 -> 241
      210 -> 70
      211 -> 104
      212 -> 242
      213 -> 5
      214 -> 218
      215 -> 48
      216 -> 216
      217 -> 146
      218 -> 134
      219 -> 94
      220 -> 8
      221 -> 215
      222 -> 182
      223 -> 175
      224 -> 177
      225 -> 22
      226 -> 39
      227 -> 235
      228 -> 38
      229 -> 199
      230 -> 187
      231 -> 118
      232 -> 237
      233 -> 166
      234 -> 189
      235 -> 225
      236 -> 1
      237 -> 133
      238 -> 169
      239 -> 138
      240 -> 211
      241 -> 83
      242 -> 35
      243 -> 101
      244 -> 95
      245 -> 77
      246 -> 20
      247 -> 239
      248 -> 147
      249 -> 139
      250 -> 220
      251 -> 201
      252 -> 141
      253 -> 194
      254 -> 190
      else -> 26
    }

    /**
     * Same shape as stringSubstitution and used only for tooltip keys. Inputs are masked to
     * 0..255, so 255 alone reaches the else branch.
     */
    private fun tooltipKeySubstitution(value: Int): Int = when (value) {
      0 -> 72
      1 -> 229
      2 -> 29
      3 -> 69
      4 -> 209
      5 -> 162
      6 -> 163
      7 -> 176
      8 -> 118
      9 -> 227
      10 -> 14
      11 -> 123
      12 -> 45
      13 -> 144
      14 -> 234
      15 -> 85
      16 -> 186
      17 -> 21
      18 -> 202
      19 -> 87
      20 -> 221
      21 -> 252
      22 -> 48
      23 -> 27
      24 -> 81
      25 -> 129
      26 -> 115
      27 -> 165
      28 -> 223
      29 -> 95
      30 -> 177
      31 -> 19
      32 -> 63
      33 -> 4
      34 -> 18
      35 -> 233
      36 -> 169
      37 -> 237
      38 -> 5
      39 -> 112
      40 -> 228
      41 -> 245
      42 -> 191
      43 -> 213
      44 -> 73
      45 -> 141
      46 -> 11
      47 -> 173
      48 -> 216
      49 -> 204
      50 -> 62
      51 -> 236
      52 -> 49
      53 -> 99
      54 -> 180
      55 -> 246
      56 -> 133
      57 -> 59
      58 -> 102
      59 -> 121
      60 -> 193
      61 -> 194
      62 -> 33
      63 -> 164
      64 -> 86
      65 -> 251
      66 -> 90
      67 -> 57
      68 -> 55
      69 -> 139
      70 -> 131
      71 -> 36
      72 -> 114
      73 -> 128
      74 -> 103
      75 -> 2
      76 -> 153
      77 -> 142
      78 -> 192
      79 -> 196
      80 -> 230
      81 -> 211
      82 -> 71
      83 -> 174
      84 -> 35
      85 -> 74
      86 -> 205
      87 -> 78
      88 -> 147
      89 -> 152
      90 -> 207
      91 -> 108
      92 -> 181
      93 -> 167
      94 -> 179
      95 -> 239
      96 -> 41
      97 -> 106
      98 -> 226
      99 -> 0
      100 -> 189
      101 -> 247
      102 -> 224
      103 -> 66
      104 -> 94
      105 -> 154
      106 -> 91
      107 -> 126
      108 -> 25
      109 -> 195
      110 -> 146
      111 -> 20
      112 -> 125
      113 -> 13
      114 -> 43
      115 -> 232
      116 -> 255
      117 -> 10
      118 -> 109
      119 -> 17
      120 -> 187
      121 -> 37
      122 -> 214
      123 -> 203
      124 -> 222
      125 -> 254
      126 -> 12
      127 -> 6
      128 -> 1
      129 -> 185
      130 -> 61
      131 -> 188
      132 -> 44
      133 -> 136
      134 -> 155
      135 -> 248
      136 -> 84
      137 -> 190
      138 -> 54
      139 -> 104
      140 -> 40
      141 -> 241
      142 -> 77
      143 -> 184
      144 -> 98
      145 -> 9
      146 -> 75
      147 -> 168
      148 -> 159
      149 -> 156
      150 -> 143
      151 -> 212
      152 -> 83
      153 -> 16
      154 -> 67
      155 -> 111
      156 -> 60
      157 -> 170
      158 -> 160
      159 -> 80
      160 -> 235
      161 -> 7
      162 -> 79
      163 -> 132
      164 -> 124
      165 -> 70
      166 -> 135
      167 -> 31
      168 -> 158
      169 -> 8
      170 -> 105
      171 -> 42
      172 -> 23
      173 -> 22
      174 -> 100
      175 -> 150
      176 -> 183
      177 -> 96
      178 -> 101
      179 -> 197
      180 -> 157
      181 -> 53
      182 -> 166
      183 -> 68
      184 -> 122
      185 -> 172
      186 -> 225
      187 -> 30
      188 -> 231
      189 -> 175
      190 -> 113
      191 -> 120
      192 -> 249
      193 -> 151
      194 -> 148
      195 -> 206
      196 -> 200
      197 -> 198
      198 -> 201
      199 -> 244
      200 -> 82
      201 -> 127
      202 -> 58
      203 -> 220
      204 -> 137
      205 -> 92
      206 -> 138
      207 -> 3
      208 -> 161
      209 -> 199
      210 -> 65
      211 -> 208
      212 -> 117
      213 -> 218
      214 -> 178
      215 -> 107
      216 -> 253
      217 -> 88
      218 -> 217
      219 -> 242
      220 -> 32
      221 -> 24
      222 -> 215
      223 -> 64
      224 -> 243
      225 -> 47
      226 -> 250
      227 -> 38
      228 -> 238
      229 -> 210
      230 -> 171
      231 -> 28
      232 -> 97
      233 -> 240
      234 -> 93
      235 -> 89
      236 -> 219
      237 -> 130
      238 -> 140
      239 -> 76
      240 -> 50
      241 -> 110
      242 -> 52
      243 -> 26
      244 -> 39
      245 -> 119
      246 -> 15
      247 -> 182
      248 -> 145
      249 -> 116
      250 -> 56
      251 -> 46
      252 -> 134
      253 -> 149
      254 -> 51
      else -> 34
    }
  }
}
