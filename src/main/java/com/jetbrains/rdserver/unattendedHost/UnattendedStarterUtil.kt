/*
 * Starts the IDE host in unattended remote-development mode in two phases: premain runs early, and
 * start runs later as a suspend function. premain chooses a new-UI value for this session from a
 * reflectively looked-up value, or from whether a config file exists, and switches the manager
 * into unattended mode. start runs initial setup calls, saves the UI choice on the EDT if premain
 * overrode it, reads host and port options, records restart arguments and opens the connection
 * inside a telemetry span. Every literal text is kept masked, filled in by unpackStrings at init
 * and decoded lazily by decryptString, which caches each result by index.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rdserver.ports.ExplicitPort
import com.jetbrains.rdserver.ports.Port
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

internal object UnattendedStarterUtil {

  /**
   * Filled once when the object initialises; decryptString reads this by index and treats it as
   * read-only.
   */
  private val encryptedStrings: Array<String?> = unpackStrings()
  /**
   * Cache that parallels encryptedStrings: a null slot means that index has not been decoded yet.
   */
  private val decryptedStrings = arrayOfNulls<String>(32)

  private val logger = logger<UnattendedStarterUtil>()
  /**
   * Set only by premain and read by start, so it has effect only when premain runs first.
   */
  private var needsToStoreNewUiInStart = false

  /**
   * Runs before start: it may override the new-UI value for this session and always ends by
   * turning on unattended mode.
   */
  internal fun premain() {
    val key = 131297009659041L
    // the value is read through a method resolved at runtime
    val lookupArgs = MethodLookup.packArguments(decryptString(-140638110 - -39271, -140638110 - -44205, key.toInt()))
    val lookupMethod = MethodLookup.resolveMethod(-1266279829054903572L, key)
    val lookupValue = try {
      lookupMethod.invoke(null, *lookupArgs) as String?
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflection wrapper so callers see the exception the invoked method threw.
      throw e.targetException
    }
    // The result is nullable; null means the value was missing or not recognised, so the
    // config-file check below decides instead.
    var shouldTurnOnPerformanceWorkaround = UnattendedModeManagerImpl.toBooleanWithNumerics(lookupValue)
    if (shouldTurnOnPerformanceWorkaround != null) {
      logger.info(decryptString(-140638110 - -39270, 140638110 - 42920, key.toInt()) + shouldTurnOnPerformanceWorkaround +
                  decryptString(-140638110 - -39273, 140638110 - 53504, key.toInt()))
    }
    else {
      // When no explicit value was given, a missing file under the config dir turns the workaround
      // on; if the file exists, the value stays null and nothing is overridden.
      val configPath = PathManager.getConfigDir().resolve(decryptString(-140638110 - -39272, -140638110 - -54930, key.toInt()))
      if (!Files.exists(configPath)) {
        logger.info(decryptString(-140638110 - -39274, -140638110 - -35064, key.toInt()))
        shouldTurnOnPerformanceWorkaround = true
      }
    }

    if (shouldTurnOnPerformanceWorkaround != null) {
      // The override is applied only when the chosen value differs from what ExperimentalUI
      // reports now, and then start is told to save it.
      val needToChange = shouldTurnOnPerformanceWorkaround != ExperimentalUI.isNewUI()
      if (needToChange) {
        NewUiValue.overrideNewUiForOneRemDevSession(shouldTurnOnPerformanceWorkaround)
        needsToStoreNewUiInStart = true
      }
    }
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  /**
   * Makes up to three reflective calls to the same resolved method, each with two decoded
   * arguments; the first call runs only when all projects should be trusted.
   */
  private fun setupInitialConfiguration() {
    val key = 70063541592730L
    logger.info(decryptString(-259911810 - -24694, -259911810 - 413, key.toInt()))

    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustArgs = MethodLookup.packArguments(decryptString(-259911810 - -24695, -259911810 - -11018, key.toInt()),
                                                 decryptString(-259911810 - -24700, 259911810 - 3760, key.toInt()))
      val trustMethod = MethodLookup.resolveMethod(2854815528798103938L, key)
      try {
        trustMethod.invoke(null, *trustArgs)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    val firstArgs = MethodLookup.packArguments(decryptString(-259911810 - -24701, -259911810 - -26699, key.toInt()),
                                               decryptString(-259911810 - -24698, 259911810 - 28609, key.toInt()))
    val firstMethod = MethodLookup.resolveMethod(2854815528798103938L, key)
    try {
      firstMethod.invoke(null, *firstArgs)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val secondArgs = MethodLookup.packArguments(decryptString(-259911810 - -24699, -259911810 - -27632, key.toInt()),
                                                decryptString(-259911810 - -24704, 259911810 - 27249, key.toInt()))
    val secondMethod = MethodLookup.resolveMethod(2854815528798103938L, key)
    try {
      secondMethod.invoke(null, *secondArgs)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Parses with stopAtNonOption set to true, so the first argument the common options do not
   * recognise, and every argument after it, is returned unparsed in cmd.args.
   */
  internal fun stripRemoteDevArguments(args: List<String>): Array<String> {
    val parser = DefaultParser()
    val options = buildCommonRemoteModeCliOptions()
    val cmd: CommandLine = parser.parse(options, args.toTypedArray(), true)

    return cmd.args
  }

  /**
   * With overrideOptionSet null, the common options are used and unknown arguments stop parsing
   * without an error; with a custom set, stopAtNonOption is false, so an unrecognised option makes
   * parse throw.
   */
  internal suspend fun start(defaultPort: Port, args: List<String>, overrideOptionSet: Options? = null) {
    val key = 42286145783164L
    if (application.isHeadlessEnvironment) {
      // In headless mode the icon manager is activated here before any icon is loaded.
      IconManager.activate(null)
    }

    setupInitialConfiguration()

    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // ModalityState.any lets this run on the EDT even while a modal dialog is open, so start
      // does not wait for the dialog to close.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        NewUiValue.applyNewUi(ExperimentalUI.isNewUI())
      }
    }

    val parser = DefaultParser()
    val options = overrideOptionSet ?: buildCommonRemoteModeCliOptions()

    val cmd: CommandLine = parser.parse(options, args.toTypedArray(), overrideOptionSet == null)
    var port = defaultPort

    // Options are read by the short names p and l; when either is absent, the default port or a
    // null host is kept.
    val portValueArg = cmd.getOptionValue('p')

    if (portValueArg != null) {
      // Throws NumberFormatException for text that is not a decimal integer.
      port = ExplicitPort(Integer.parseInt(portValueArg))
    }


    val hostValueArg = cmd.getOptionValue('l')
    val host: InetAddress? =
      if (hostValueArg != null) {
        // May resolve the name through DNS and throws UnknownHostException if it cannot be
        // resolved.
        InetAddress.getByName(hostValueArg)
      } else {
        null
      }

    // Collects the arguments handed to Restarter: one fixed first argument, then a flag and value
    // pair for the host and for the port, but only for those given on this command line.
    val mainAppArgs = mutableListOf(decryptString(-2102231730 - -2742, -2102231730 - -33424, key.toInt()))
    if (hostValueArg != null) {
      mainAppArgs.addAll(listOf(decryptString(-2102231730 - -2743, -2102231730 - -14038, key.toInt()), hostValueArg))
    }
    if (portValueArg != null) {
      mainAppArgs.addAll(listOf(decryptString(-2102231730 - -2744, 2102231730 - 14198, key.toInt()), portValueArg))
    }

    Restarter.setMainAppArgs(mainAppArgs)

    val span = TelemetryManager.getTracer(RDCT)
      .spanBuilder(decryptString(-2102231730 - -2745, 2102231730 - 1663, key.toInt()))
      .startSpan()

    try {
      span.makeCurrent().use {
        val manager = UnattendedModeManagerImpl.getInstance()
        manager.initUnattendedMode(host, port)

        // The !! makes start throw if the manager returns no direct link after init.
        val link: String = manager.remoteDevDirectLink()!!
        val rdctHostIJ = decryptString(-2102231730 - -2740, 2102231730 - 23905, key.toInt()) + link
        // The link is written to stdout as well as to the log, with a different decoded prefix on
        // each.
        println(rdctHostIJ)
        logger.info(decryptString(-2102231730 - -2741, -2102231730 - -30895, key.toInt()) + link)
      }
    }
    catch (e: CancellationException) {
      // Cancellation is rethrown without marking the span as failed; any other throwable sets
      // ERROR status first, and the span is ended either way.
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }
  }


  /**
   * Defines two long-only options (the short name is empty), each taking one argument.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val key = 104328029766195L
    val options = Options()
    options.addOption(
      Option.builder("")
        .longOpt(decryptString(-1020773160 - 28054, -1020773160 - 28635, key.toInt()))
        .desc(decryptString(-1020773160 - 28055, 1020773160 + 25257, key.toInt()))
        .hasArg()
        .argName(decryptString(-1020773160 - 28056, -1020773160 - 21054, key.toInt()))
        .build()
    )
    options.addOption(
      Option.builder("")
        .longOpt(decryptString(-1020773160 - 28049, 1020773160 + 40125, key.toInt()))
        .desc(decryptString(-1020773160 - 28050, 1020773160 + 26236, key.toInt()))
        .hasArg()
        .argName(decryptString(-1020773160 - 28051, -1020773160 - 34357, key.toInt()))
        .build()
    )
    return options
  }

  /**
   * Decodes two packed segments one after the other into a single 32-slot array; the second
   * segment starts at the count returned by the first.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(32)
    val count = unpackSegment("", 25, 120, strings, 0)
    unpackSegment("", 4, 61, strings, count)
    return strings
  }

  // A segment is a sequence of masked chunks; every chunk after the first is prefixed by its length.
  private fun unpackSegment(packed: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var offset = 0
    var length = firstLength
    while (true) {
      val chars = packed.substring(offset, offset + length).toCharArray()
      for (j in chars.indices) {
        val mask = when (j % 7) {
          0 -> 8
          1 -> 101
          2 -> 31
          3 -> 6
          4 -> 52
          5 -> 37
          else -> 58
        }
        chars[j] = (chars[j].code xor (seed xor mask)).toChar()
      }
      target[count++] = String(chars).intern()
      offset += length
      if (offset >= packed.length) {
        return count
      }
      length = packed[offset].code
      offset++
    }
  }

  // Decodes the stored string selected by id and key, caching the result.
  private fun decryptString(id: Int, salt: Int, key: Int): String {
    // Only the low 16 bits are kept, and the result must be below 32 to be a valid slot in both
    // arrays.
    val index = (id xor key xor 0x4d68) and 0xffff
    if (decryptedStrings[index] == null) {
      val chars = encryptedStrings[index]!!.toCharArray()
      // The shift comes from a 256-entry table indexed by the low byte of the first stored char.
      val shift = when (chars[0].code and 0xff) {
        0 -> 223; 1 -> 213; 2 -> 184; 3 -> 211; 4 -> 105; 5 -> 24; 6 -> 116; 7 -> 19
        8 -> 121; 9 -> 135; 10 -> 10; 11 -> 193; 12 -> 255; 13 -> 201; 14 -> 222; 15 -> 230
        16 -> 87; 17 -> 148; 18 -> 23; 19 -> 103; 20 -> 122; 21 -> 73; 22 -> 208; 23 -> 111
        24 -> 110; 25 -> 56; 26 -> 104; 27 -> 220; 28 -> 80; 29 -> 180; 30 -> 226; 31 -> 249
        32 -> 202; 33 -> 231; 34 -> 185; 35 -> 145; 36 -> 232; 37 -> 141; 38 -> 254; 39 -> 128
        40 -> 203; 41 -> 54; 42 -> 159; 43 -> 67; 44 -> 55; 45 -> 5; 46 -> 48; 47 -> 132
        48 -> 158; 49 -> 189; 50 -> 57; 51 -> 206; 52 -> 113; 53 -> 31; 54 -> 2; 55 -> 192
        56 -> 177; 57 -> 194; 58 -> 37; 59 -> 164; 60 -> 214; 61 -> 99; 62 -> 71; 63 -> 51
        64 -> 219; 65 -> 163; 66 -> 235; 67 -> 247; 68 -> 13; 69 -> 252; 70 -> 109; 71 -> 84
        72 -> 106; 73 -> 79; 74 -> 59; 75 -> 176; 76 -> 144; 77 -> 130; 78 -> 174; 79 -> 76
        80 -> 75; 81 -> 44; 82 -> 250; 83 -> 143; 84 -> 198; 85 -> 28; 86 -> 191; 87 -> 243
        88 -> 253; 89 -> 117; 90 -> 127; 91 -> 112; 92 -> 33; 93 -> 146; 94 -> 172; 95 -> 102
        96 -> 188; 97 -> 65; 98 -> 61; 99 -> 40; 100 -> 88; 101 -> 69; 102 -> 29; 103 -> 173
        104 -> 12; 105 -> 147; 106 -> 90; 107 -> 11; 108 -> 94; 109 -> 53; 110 -> 236; 111 -> 30
        112 -> 101; 113 -> 183; 114 -> 114; 115 -> 175; 116 -> 246; 117 -> 47; 118 -> 160; 119 -> 27
        120 -> 168; 121 -> 165; 122 -> 196; 123 -> 46; 124 -> 41; 125 -> 224; 126 -> 17; 127 -> 78
        128 -> 170; 129 -> 18; 130 -> 8; 131 -> 9; 132 -> 1; 133 -> 68; 134 -> 129; 135 -> 82
        136 -> 228; 137 -> 152; 138 -> 16; 139 -> 72; 140 -> 186; 141 -> 218; 142 -> 14; 143 -> 4
        144 -> 142; 145 -> 149; 146 -> 35; 147 -> 124; 148 -> 162; 149 -> 60; 150 -> 92; 151 -> 0
        152 -> 238; 153 -> 131; 154 -> 138; 155 -> 83; 156 -> 96; 157 -> 157; 158 -> 134; 159 -> 140
        160 -> 42; 161 -> 169; 162 -> 139; 163 -> 100; 164 -> 86; 165 -> 221; 166 -> 81; 167 -> 195
        168 -> 119; 169 -> 66; 170 -> 154; 171 -> 233; 172 -> 207; 173 -> 182; 174 -> 205; 175 -> 204
        176 -> 241; 177 -> 156; 178 -> 49; 179 -> 136; 180 -> 190; 181 -> 151; 182 -> 26; 183 -> 39
        184 -> 22; 185 -> 115; 186 -> 137; 187 -> 52; 188 -> 251; 189 -> 210; 190 -> 63; 191 -> 126
        192 -> 34; 193 -> 155; 194 -> 181; 195 -> 95; 196 -> 125; 197 -> 7; 198 -> 108; 199 -> 239
        200 -> 225; 201 -> 167; 202 -> 245; 203 -> 153; 204 -> 25; 205 -> 118; 206 -> 43; 207 -> 171
        208 -> 74; 209 -> 15; 210 -> 237; 211 -> 244; 212 -> 123; 213 -> 64; 214 -> 161; 215 -> 234
        216 -> 6; 217 -> 216; 218 -> 227; 219 -> 197; 220 -> 150; 221 -> 93; 222 -> 166; 223 -> 209
        224 -> 38; 225 -> 199; 226 -> 21; 227 -> 45; 228 -> 229; 229 -> 178; 230 -> 32; 231 -> 70
        232 -> 240; 233 -> 120; 234 -> 85; 235 -> 97; 236 -> 200; 237 -> 98; 238 -> 217; 239 -> 36
        240 -> 242; 241 -> 20; 242 -> 179; 243 -> 215; 244 -> 77; 245 -> 212; 246 -> 91; 247 -> 248
        248 -> 62; 249 -> 89; 250 -> 3; 251 -> 187; 252 -> 58; 253 -> 50; 254 -> 133
        else -> 107
      }
      // The starting keys are the low byte and the second byte of salt xor key, each minus the
      // shift and wrapped into 0..255; for example, a byte of 10 with a shift of 30 gives 236.
      val mixed = salt xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each char is decoded, its key is
      // rotated right by 3 within 8 bits and XORed with that decoded char, so chars must be
      // decoded in order; for example, key 1 rotates to 32.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interning lets repeated lookups of the same index return the same String instance from the
      // cache.
      decryptedStrings[index] = String(chars).intern()
    }
    return decryptedStrings[index]!!
  }
}
