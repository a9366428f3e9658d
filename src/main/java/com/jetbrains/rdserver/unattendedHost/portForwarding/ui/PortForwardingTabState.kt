/*
 * Holds the reactive UI state of a port-forwarding tab: three lists of forwarded ports, one per
 * kind, plus flags for saving, remote mode, unsaved changes and input errors. addForwardedPort and
 * removeForwardedPort send each item to the reverse, direct or exposed list according to its
 * runtime type. A change to any of those three lists rebuilds allForwardedPorts by joining them in
 * that order, so the flat indices taken by removeForwardedPortAt match it. A companion object
 * rebuilds text for error messages and toString from integer triples, using a string table built
 * once when the class loads.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * equals, hashCode and toString are written by hand below and replace the generated ones, but they
 * cover the same ten constructor properties.
 */
data class PortForwardingTabState(
  var isSaving: Boolean = false,

  val hasPorts: Property<Boolean> = Property(false),

  val selectedPort: Property<ForwardedPortUiData?> = Property(null),

  val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

  val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

  val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

  val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

  val isRemote: Property<Boolean> = Property(false),

  val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),

  var hasNoInputErrors: Property<Boolean> = Property(true)
) {
  /**
   * This fixed order (reverse, direct, exposed) is shared by updateAllForwardedPortsList and
   * removeForwardedPortAt, so the flat indices stay consistent only while both use it.
   */
  val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> = listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

  init {
    // set a subscription that will update 'allForwardedPorts' list when any of the lists change.
    for (list in allListsForForwardedPorts) {
      // Under Lifetime.Eternal the subscriptions are never dropped, and every single add or remove
      // on a source list triggers a full rebuild of allForwardedPorts.
      list.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
    }
  }

  /**
   * Treats index as a position in the lists joined in order. With sizes 2, 3 and 1, index 3 fails
   * 3 < 2, drops to 1, then removes element 1 of directForwardPorts.
   */
  fun removeForwardedPortAt(index: Int) : ForwardedPortUiData? {
    var remainingIndex = index
    for (list in allListsForForwardedPorts) {
      if (remainingIndex < list.size)
        return list.removeAt(remainingIndex)

      remainingIndex -= list.size
    }

    // Reached when index is at least the combined size of the three lists; nothing is removed.
    return null // was not found
  }

  fun addForwardedPort(portData: ForwardedPortUiData) {
    // A subtype not handled in findTargetForwardedPortsList makes this throw IllegalStateException
    // before anything is added.
    findTargetForwardedPortsList(portData).add(portData)
  }

  /**
   * Ports are added one at a time, so allForwardedPorts is rebuilt once per port, not once per
   * batch.
   */
  fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
    for (portData in portsData) {
      addForwardedPort(portData)
    }
  }

  fun removeForwardedPort(portData: ForwardedPortUiData) {
    // Removal works by equality within the list chosen by type, and the Boolean result is ignored,
    // so a port that is not present is a silent no-op.
    findTargetForwardedPortsList(portData).remove(portData)
  }

  /**
   * Only the three known subtypes have a list; anything else fails through error() with a decoded
   * prefix followed by the class's simple name.
   */
  private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData) =
    when (portUiData) {
      is ForwardedReversePortUiData -> reverseForwardPorts
      is ForwardedExposedPortUiData -> exposedPorts
      is ForwardedDirectPortUiData -> directForwardPorts
      else -> error(decodeString(846727747, -846741066,
                                 846751269) + portUiData::class.java.simpleName)
    }

  /**
   * Observers of allForwardedPorts see a clear followed by re-adds on every change, not a single
   * targeted insert or remove.
   */
  private fun updateAllForwardedPortsList() {
    allForwardedPorts.clear()
    allForwardedPorts.addAll(reverseForwardPorts)
    allForwardedPorts.addAll(directForwardPorts)
    allForwardedPorts.addAll(exposedPorts)
  }

  companion object {
    // maps the first encoded char to the base of both decoding keys
    private val seedTable: IntArray = intArrayOf(
      109, 42, 127, 30, 173, 231, 80, 35, 117, 222, 207, 86, 202, 79, 248, 201,
      156, 236, 154, 233, 91, 125, 211, 170, 131, 17, 113, 51, 19, 249, 29, 103,
      225, 254, 134, 142, 92, 246, 212, 0, 102, 13, 205, 115, 76, 41, 183, 188,
      56, 186, 189, 7, 158, 197, 4, 178, 14, 39, 84, 48, 110, 210, 43, 193,
      31, 36, 192, 139, 198, 44, 119, 33, 149, 59, 152, 221, 47, 23, 244, 37,
      129, 164, 70, 175, 120, 21, 153, 239, 77, 54, 16, 24, 45, 163, 140, 230,
      214, 219, 98, 108, 191, 159, 238, 97, 179, 174, 245, 38, 132, 138, 255, 228,
      12, 180, 242, 150, 94, 217, 136, 240, 168, 73, 112, 27, 96, 215, 135, 68,
      8, 28, 208, 148, 32, 169, 1, 101, 206, 171, 90, 3, 250, 243, 167, 195,
      151, 204, 118, 72, 252, 40, 232, 137, 67, 223, 162, 85, 46, 52, 104, 203,
      116, 220, 81, 122, 111, 114, 253, 226, 6, 75, 63, 69, 61, 176, 187, 82,
      172, 213, 83, 147, 190, 87, 78, 121, 124, 251, 57, 166, 123, 165, 2, 93,
      100, 130, 200, 216, 106, 65, 224, 9, 184, 247, 229, 196, 20, 218, 141, 126,
      199, 99, 60, 26, 71, 227, 95, 107, 157, 177, 89, 74, 145, 50, 185, 133,
      11, 22, 161, 88, 105, 181, 49, 144, 53, 66, 15, 25, 237, 194, 160, 5,
      146, 128, 58, 18, 241, 209, 235, 234, 64, 155, 55, 182, 143, 62, 10, 34
    )

    /**
     * Finds the table slot as the low 16 bits of id xor seedB xor 0x6c6b, which must fall within
     * the 34 slots. The result is decoded once and cached in decodedStrings.
     */
    private fun decodeString(id: Int, seedA: Int, seedB: Int): String {
      val idx: Int = (id xor seedB xor 0x6c6b) and 0xffff
      if (decodedStrings[idx] == null) {
        val encodedChars: CharArray = encodedStrings[idx]!!.toCharArray()
        val seed: Int = seedTable[encodedChars[0].code and 0xff]
        val mixed: Int = seedA xor seedB
        // Both keys are a byte of seedA xor seedB minus the table seed, wrapped into 0..255. For
        // example, a low byte of 10 with a seed of 200 gives -190 + 256 = 66.
        var key1: Int = (mixed and 0xff) - seed
        if (key1 < 0) key1 += 256
        var key2: Int = ((mixed and 0xffff) ushr 8) - seed
        if (key2 < 0) key2 += 256
        // use two simple keys simultaneously
        for (i in encodedChars.indices) {
          // Even positions use key1 and odd positions use key2. After each character its key is
          // rotated right by 3 within 8 bits, xored with the just-decoded character, and masked to
          // 255.
          if (i % 2 == 0) {
            encodedChars[i] = (encodedChars[i].code xor key1).toChar()
            key1 = (key1.ushr(3) or (key1 shl 5)) xor encodedChars[i].code and 255
          }
          else {
            encodedChars[i] = (encodedChars[i].code xor key2).toChar()
            key2 = (key2.ushr(3) or (key2 shl 5)) xor encodedChars[i].code and 255
          }
        }
        // Interning lets repeated calls and equal strings share one instance.
        decodedStrings[idx] = String(encodedChars).intern()
      }
      return decodedStrings[idx]!!
    }

    /**
     * Both tables have 34 slots, indexed by the idx computed in decodeString; the init block below
     * replaces encodedStrings.
     */
    private var encodedStrings: Array<String?> = arrayOfNulls(34)
    private var decodedStrings: Array<String?> = arrayOfNulls(34)

    // splits the two length-prefixed source strings into the encoded string table
    init {
      var index: Int = 0
      val local1: Array<String?> = arrayOfNulls(decodedStrings.size)
      var source: String = ""
      var sourceLength: Int = source.length
      var chunkLength: Int = 8
      var pos: Int = -1
      var key: Int = 11
      var lastSource: Boolean = false

      // Each pass unmasks one chunk by xoring every character with key xor one of seven constants
      // chosen by k % 7, then stores it in the next slot.
      while (true) {
        // The pre-increment skips the length character in front of the chunk; the first chunk has
        // no prefix because pos starts at -1 and chunkLength at 8.
        pos++
        val decoded: CharArray = source.substring(pos, pos + chunkLength).toCharArray()
        for (k in decoded.indices)
          decoded[k] = (decoded[k].code xor (
                                              key xor
                                                (
                                                  when (k % 7) {
                                                    0 -> 54
                                                    1 -> 68
                                                    2 -> 31
                                                    3 -> 77
                                                    4 -> 37
                                                    5 -> 94
                                                    else -> 123
                                                  }
                                                )
                                              )
                       ).toChar()
        local1[index++] = String(decoded).intern()
        pos += chunkLength
        if (pos < sourceLength) {
          // The character after a chunk gives the length of the next chunk.
          chunkLength = source[pos].code
          continue
        }
        // When the first source is used up, parsing restarts on the second source with chunk
        // length 19 and key 2; finishing the second source ends the loop.
        if (lastSource) break
        source = ""
        sourceLength = source.length
        chunkLength = 19
        pos = -1
        key = 2
        lastSource = true
      }

      encodedStrings = local1
    }
  }

  /**
   * Each field is preceded by a label decoded from the string table.
   */
  override fun toString(): String =
    decodeString(-1138784742, 1138758445, -1138759066) + isSaving +
    decodeString(-1138784747, 1138754089, -1138759066) + hasPorts +
    decodeString(-1138784748, -1138779762, -1138759066) + selectedPort +
    decodeString(-1138784745, -1138762570, -1138759066) + reverseForwardPorts +
    decodeString(-1138784746, 1138771565, -1138759066) + directForwardPorts +
    decodeString(-1138784751, -1138784398, -1138759066) + exposedPorts +
    decodeString(-1138784752, -1138774076, -1138759066) + allForwardedPorts +
    decodeString(-1138784749, 1138785801, -1138759066) + isRemote +
    decodeString(-1138784750, 1138757870, -1138759066) + hasUnsavedChanges +
    decodeString(-1138784723, 1138773130, -1138759066) + hasNoInputErrors

  /**
   * Uses the same field order as equals with a multiplier of 31. Because isSaving is a var, the
   * hash changes whenever it is reassigned.
   */
  override fun hashCode(): Int {
    var result: Int = 0
    result = result * 31 + isSaving.hashCode()
    result = result * 31 + hasPorts.hashCode()
    result = result * 31 + selectedPort.hashCode()
    result = result * 31 + reverseForwardPorts.hashCode()
    result = result * 31 + directForwardPorts.hashCode()
    result = result * 31 + exposedPorts.hashCode()
    result = result * 31 + allForwardedPorts.hashCode()
    result = result * 31 + isRemote.hashCode()
    result = result * 31 + hasUnsavedChanges.hashCode()
    result = result * 31 + hasNoInputErrors.hashCode()
    return result
  }

  /**
   * Compares the reactive holders through their own equals, field by field, matching the fields
   * hashCode uses.
   */
  override fun equals(other: Any?): Boolean =
    this === other || other is PortForwardingTabState && isSaving ==
    other.isSaving && hasPorts ==
    other.hasPorts && selectedPort ==
    other.selectedPort && reverseForwardPorts ==
    other.reverseForwardPorts && directForwardPorts ==
    other.directForwardPorts && exposedPorts ==
    other.exposedPorts && allForwardedPorts ==
    other.allForwardedPorts && isRemote ==
    other.isRemote && hasUnsavedChanges ==
    other.hasUnsavedChanges && hasNoInputErrors == other.hasNoInputErrors

}
