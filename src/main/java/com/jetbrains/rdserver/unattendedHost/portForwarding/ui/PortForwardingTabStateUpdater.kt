/*
 * Keeps the port forwarding tab's state in step with port events for a client session. Each
 * listener callback first drops ports that ForwardedPortUtil classes as non-user TCP ports. It
 * then finds the matching UI row through findForwardedPortUiDataForPort, and adds that row,
 * removes it or updates one of its properties. The shared PortForwardingTabState owns the rows.
 * The updater's lifetime is handed to every row it creates. Log messages come from a string table
 * in the companion, which is decoded one slot at a time and cached.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import javax.swing.Icon

@Suppress("UnstableApiUsage")
class PortForwardingTabStateUpdater(
    private val lifetime: Lifetime,
    private val state: PortForwardingTabState
) : PerClientPortListener {
    companion object {
        /**
         * Raw table entries, indexed by the slot that decryptString computes.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded strings, the same size as the table; a slot is filled on first use and
         * returned from then on.
         */
        private val decryptedStrings: Array<String?>

        // Per-string shift, selected by the low byte of the first encrypted char
        private val DECRYPTION_SHIFTS = intArrayOf(
            1, 253, 77, 103, 66, 81, 123, 172, 221, 64,
            28, 139, 184, 7, 38, 147, 151, 34, 71, 165,
            200, 12, 198, 195, 41, 199, 190, 191, 82, 47,
            27, 39, 55, 201, 209, 179, 97, 117, 98, 108,
            133, 88, 56, 212, 84, 235, 230, 15, 46, 246,
            196, 26, 13, 213, 186, 248, 114, 242, 9, 85,
            99, 113, 180, 216, 79, 247, 42, 83, 237, 3,
            205, 20, 90, 140, 187, 127, 80, 59, 249, 252,
            6, 119, 94, 208, 161, 49, 163, 124, 112, 182,
            70, 157, 176, 202, 194, 74, 149, 220, 137, 167,
            146, 122, 223, 95, 222, 236, 110, 43, 24, 189,
            153, 245, 120, 63, 215, 58, 104, 174, 33, 93,
            87, 8, 22, 162, 178, 204, 233, 254, 54, 78,
            72, 168, 35, 14, 175, 5, 132, 30, 214, 53,
            177, 19, 217, 211, 183, 69, 231, 32, 102, 130,
            206, 158, 61, 210, 17, 62, 225, 76, 155, 129,
            218, 219, 170, 105, 16, 181, 171, 234, 23, 243,
            150, 255, 240, 52, 138, 239, 250, 164, 111, 226,
            126, 116, 50, 44, 143, 48, 115, 142, 11, 169,
            228, 96, 135, 31, 100, 141, 10, 4, 238, 21,
            65, 18, 40, 159, 134, 173, 86, 107, 36, 2,
            73, 67, 45, 251, 160, 91, 118, 148, 57, 232,
            192, 227, 144, 154, 152, 125, 121, 207, 244, 197,
            188, 241, 0, 89, 75, 203, 185, 106, 25, 68,
            109, 166, 193, 60, 156, 29, 51, 224, 229, 136,
            92, 37, 145, 101, 128, 131
        )

        init {
            // Unpacks the encrypted string table from its length-prefixed chunks
            val table = arrayOfNulls<String>(13)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 8
            var position = -1
            var key = 86
            var lastPart = false
            while (true) {
                position++
                val chars = packed.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The XOR value for each char combines the current key with a mask that
                    // repeats every seven characters, so index 7 uses the same mask as index 0.
                    val mask = when (index % 7) {
                        0 -> 43
                        1 -> 51
                        2 -> 10
                        3 -> 126
                        4 -> 6
                        5 -> 32
                        else -> 81
                    }
                    chars[index] = (chars[index].code xor (key xor mask)).toChar()
                    index++
                } while (index < chars.size)
                table[count++] = String(chars).intern()
                position += chunkLength
                // The char right after a chunk holds the next chunk's length. When the packed text
                // runs out, the loop switches once to a second packed text with its own key and
                // starting length, and then stops.
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                if (lastPart) break
                packed = ""
                packedLength = packed.length
                chunkLength = 13
                position = -1
                key = 53
                lastPart = true
            }
            encryptedStrings = table
            decryptedStrings = arrayOfNulls(13)
        }

        private val logger: Logger = Logger.getInstance(Companion::class.java)

        /**
         * Turns a call site's three numbers into a table slot and returns that slot's text,
         * decoding it only the first time the slot is asked for.
         */
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // Selector and key are XORed with a constant and cut to 16 bits to give the slot, so
            // callers must pass values that land inside the 13-entry table.
            val slot = (selector xor key xor 0x2027) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val shift = DECRYPTION_SHIFTS[chars[0].code and 0xff]
                val mixed = seed xor key
                // Seed XOR key gives both starting keys: its low byte for even positions and its
                // second byte for odd ones. Each is lowered by the shift and wrapped into 0..255;
                // for example, a low byte of 10 with a shift of 20 gives -10, then 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        // The key rotates right by three bits within a byte and then mixes in the
                        // char just decoded, so each char depends on every earlier char of the
                        // same parity; rotating 1 gives 32.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        // When we are saving, we don't want to listen to any changes
        if (state.isSaving) return

        // Skip ports that are already listed
        val forwardedPortUiData = findForwardedPortUiDataForPort(port)
        // Without this check, a repeated add event would list the same port twice. Only this
        // callback honours isSaving; the other callbacks still update rows during a save.
        if (forwardedPortUiData != null) return

        // The new row is bound to this updater's lifetime, not to the session.
        val newData = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
        state.addForwardedPort(newData)
    }

    override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port)
        // A removal for a port with no row is only logged and leaves the state untouched.
        if (forwardedPortUiData == null) {
            logger.info(decryptString(-431191151, -431161703, -431182928))
            return
        }

        state.removeForwardedPort(forwardedPortUiData)
    }

    override fun nameChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldName: String?,
        newName: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return

        // A cleared name is shown as an empty string, unlike the tooltip, which keeps null.
        forwardedPortUiData.nameProperty.set(newName ?: "")
    }

    override fun descriptionChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldDescription: String?,
        newDescription: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return

        forwardedPortUiData.descriptionProperty.set(newDescription ?: "")
    }

    override fun iconChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldIcon: Icon?,
        newIcon: Icon?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        // A cleared icon is ignored
        if (newIcon == null) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return

        forwardedPortUiData.statusProperty.icon.set(newIcon)
    }

    override fun tooltipChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        oldTooltip: String?,
        newTooltip: String?
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return

        forwardedPortUiData.tooltipProperty.set(newTooltip)
    }

    override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port)
        if (forwardedPortUiData == null) {
            logger.info(decryptString(2129421921, 2129418666, 2129413697))
            return
        }

        // Marks the row read-only and stores the reason as its tooltip; a null reason is stored as
        // null.
        forwardedPortUiData.isReadOnlyProperty.set(true)
        forwardedPortUiData.tooltipProperty.set(reason)
    }

    override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
        // The exposed URL replaces the row's local port text.
        forwardedPortUiData.localPortValueProperty.set(newUrl)
    }

    override fun stateChanged(
        session: ClientAppSession,
        port: ForwardedPort,
        newState: ServerSocketPortState
    ) {
        if (ForwardedPortUtil.isNonUserTcpPort(port)) return

        val forwardedPortUiData = findForwardedPortUiDataForPort(port) ?: return
        // The row derives its state-dependent fields from the new socket state itself.
        forwardedPortUiData.updateStateDependentData(newState)
    }

    /**
     * Returns the first row in the port's list that has the same target port number, or null if no
     * row matches. Every callback depends on this lookup to find its row.
     */
    private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
        // We need to know from which list we should check the data
        val forwardedPortList =
            if (port.configuration.isPerClientReversedForwardedPort) {
                // Reversed per-client configuration is checked before exposed, so a port that
                // satisfies both is looked up in the reverse list.
                state.reverseForwardPorts
            } else if (port.configuration.isExposedPort) {
                state.exposedPorts
            } else {
                state.directForwardPorts
            }

        // Match by the stored forwarded port first, then by the remote port value
        val forwardedPortUiData =
            forwardedPortList.firstOrNull {
                // Compares the stored port's target number first; a row with no stored port falls
                // through to its remote port text.
                val isSamePortByForwardedPort = it.forwardedPortProperty.value?.targetPortNumber == port.targetPortNumber

                isSamePortByForwardedPort ||
                        run {
                            // Empty or non-numeric remote text counts as no match instead of
                            // throwing; text "8080" matches a port whose target is 8080.
                            val remotePortNumber = it.remotePortValueProperty.value.toIntOrNull() ?: return@run false
                            remotePortNumber == port.targetPortNumber
                        }
            }
        // Logs every lookup, with null name and port when nothing matched.
        logger.info(decryptString(1874270114, 1874285884, 1874278287) + forwardedPortUiData?.name +
                decryptString(1874270115, -1874270823, 1874278287) + forwardedPortUiData?.forwardedPortProperty?.value)
        return forwardedPortUiData
    }
}
