/*
 * Handles one dialog name passed in from an external command line and reports the outcome as a
 * CliResult. The name is compared in order with five strings: three matches forward a string to
 * the starter, one opens the plugin manager configurable against the default project, and one
 * opens the full settings dialog. Any other name, or null, shows an error dialog and returns exit
 * code 1. Every string literal comes from decodeString, which reads a slot of encodedStrings
 * (filled once when the file's properties are initialized) and caches the result in
 * decodedStrings.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.serviceAsync
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * requestedDialog may be null; null matches no branch and reaches the error branch.
 */
internal class ProcessExternalCommandLine(private val requestedDialog: String?, private val starter: ShowDialogStarter) {
  suspend fun execute(): CliResult {
    when (requestedDialog) {
      // Branch conditions are decoded lazily, in order, until one equals requestedDialog; later
      // executions read them from the cache.
      decodeString(698465053, -698457213, 24759787993993L) -> {
        // OK is returned after invokeAction returns, whatever that call did, unless it throws.
        starter.invokeAction(decodeString(698465046, 698469827, 24759787993993L))
        return CliResult.OK
      }
      decodeString(698465052, -698453185, 24759787993993L) -> {
        starter.invokeAction(decodeString(698465045, -698466430, 24759787993993L))
        return CliResult.OK
      }
      decodeString(698465051, -698470307, 24759787993993L) -> {
        starter.invokeAction(decodeString(698465044, 698481816, 24759787993993L))
        return CliResult.OK
      }
      decodeString(698465054, -698451324, 24759787993993L) -> {
        // serviceAsync suspends until the ProjectManager service is available; the default project
        // is used because no open project is involved.
        val project = application.serviceAsync<ProjectManager>().defaultProject
        // A fresh configurable is made per call so that disposing its UI afterwards cannot affect
        // another dialog.
        @Suppress("UsagePluginManagerConfigurable") val configurable = PluginManagerConfigurable()
        try {
          ShowSettingsUtil.getInstance().editConfigurable(project, configurable)
        }
        finally {
          // Runs even when editConfigurable throws, so the configurable's UI resources are
          // released on every path.
          configurable.disposeUIResources()
        }
        return CliResult.OK
      }
      decodeString(698465055, 698472848, 24759787993993L) -> {
        val project = application.serviceAsync<ProjectManager>().defaultProject
        // The spread operator passes the returned group array as the varargs of
        // showSettingsDialog.
        ShowSettingsUtil.getInstance().showSettingsDialog(
          project,
          *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
        return CliResult.OK
      }
      else -> {
        // When requestedDialog is null a second decoded string fills the message argument instead.
        val message = CodeWithMeUnattendedHostBundle.message(decodeString(698465043, 698480743, 24759787993993L),
                                                             requestedDialog ?: decodeString(698465042, -698476820, 24759787993993L))
        Messages.showErrorDialog(message, CommonBundle.message(decodeString(698465041, 698468450, 24759787993993L)))
        // The same message is shown to the user and returned with exit code 1.
        return CliResult(1, message)
      }
    }
  }
}

/**
 * Declared before decodedStrings so both exist before any decodeString call; both hold 17 slots
 * indexed by the same slot number.
 */
private val encodedStrings: Array<String?> = unpackStrings()
private val decodedStrings = arrayOfNulls<String>(17)

private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(17)
  // The first call starts at slot 0 and returns the next free slot, so the second blob's strings
  // follow on in the same array.
  val count = unpackSegments("", 8, 76, strings, 0)
  unpackSegments("", 2, 98, strings, count)
  return strings
}

// The blob is a chain of segments, each one after the first prefixed by its length character
private fun unpackSegments(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
  var count = start
  var position = 0
  var length = firstLength
  while (true) {
    val chars = blob.substring(position, position + length).toCharArray()
    for (j in chars.indices) {
      // The mask cycles with the character position, e.g. j = 8 gives 8 % 7 = 1 and mask 112, and
      // is combined with the call's key.
      val mask = when (j % 7) {
        0 -> 122
        1 -> 112
        2 -> 48
        3 -> 8
        4 -> 58
        5 -> 124
        else -> 51
      }
      chars[j] = (chars[j].code xor (key xor mask)).toChar()
    }
    into[count++] = String(chars).intern()
    position += length
    if (position >= blob.length) {
      return count
    }
    // The next segment's length is the code of the character at position, so one segment holds at
    // most 65535 characters; that length character is then skipped.
    length = blob[position].code
    position++
  }
}

// Decodes a packed string once and caches it by its slot
private fun decodeString(index: Int, seed: Int, key: Long): String {
  val key32 = key.toInt()
  // Only the low 16 bits are kept, and the result must fall in 0..16 to index the two 17-slot
  // arrays.
  val slot = (index xor key32 xor 0xffff8096.toInt()) and 0xffff
  val cached = decodedStrings[slot]
  if (cached != null) {
    return cached
  }
  val chars = encodedStrings[slot]!!.toCharArray()
  // The first character's low byte, 0..255, picks an offset, and that character is decoded too.
  val offset = decodeOffset(chars[0].code and 0xff)
  val mixed = seed xor key32
  // Each key is one byte of mixed less the offset, wrapped into 0..255, e.g. a byte of 10 with
  // offset 51 gives -41, then 215.
  var evenKey = (mixed and 0xff) - offset
  if (evenKey < 0) {
    evenKey += 256
  }
  var oddKey = ((mixed and 0xffff) ushr 8) - offset
  if (oddKey < 0) {
    oddKey += 256
  }
  // Even and odd positions use separate running keys, and each key depends on the previous decoded
  // character of its parity, so decoding must run front to back.
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor evenKey).toChar()
      // (k ushr 3) or (k shl 5), masked to 8 bits, rotates the byte right by 3, e.g. 1 becomes 32.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
    }
    else {
      chars[j] = (chars[j].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  decodedStrings[slot] = decoded
  return decoded
}

/**
 * Callers pass values masked to 0..255, so the else branch is reached only for 255.
 */
private fun decodeOffset(first: Int): Int = when (first) {
  0 -> 51
  1 -> 189
  2 -> 226
  3 -> 121
  4 -> 163
  5 -> 248
  6 -> 67
  7 -> 246
  8 -> 102
  9 -> 211
  10 -> 128
  11 -> 113
  12 -> 1
  13 -> 4
  14 -> 196
  15 -> 175
  16 -> 85
  17 -> 142
  18 -> 145
  19 -> 255
  20 -> 5
  21 -> 152
  22 -> 191
  23 -> 235
  24 -> 182
  25 -> 169
  26 -> 201
  27 -> 16
  28 -> 204
  29 -> 247
  30 -> 126
  31 -> 72
  32 -> 129
  33 -> 81
  34 -> 228
  35 -> 236
  36 -> 47
  37 -> 138
  38 -> 38
  39 -> 103
  40 -> 216
  41 -> 209
  42 -> 28
  43 -> 157
  44 -> 26
  45 -> 27
  46 -> 159
  47 -> 244
  48 -> 170
  49 -> 229
  50 -> 200
  51 -> 127
  52 -> 221
  53 -> 52
  54 -> 7
  55 -> 222
  56 -> 233
  57 -> 45
  58 -> 202
  59 -> 239
  60 -> 24
  61 -> 230
  62 -> 190
  63 -> 50
  64 -> 242
  65 -> 117
  66 -> 173
  67 -> 86
  68 -> 0
  69 -> 53
  70 -> 41
  71 -> 88
  72 -> 76
  73 -> 94
  74 -> 148
  75 -> 2
  76 -> 206
  77 -> 21
  78 -> 153
  79 -> 101
  80 -> 100
  81 -> 199
  82 -> 124
  83 -> 73
  84 -> 160
  85 -> 187
  86 -> 141
  87 -> 105
  88 -> 120
  89 -> 48
  90 -> 54
  91 -> 31
  92 -> 166
  93 -> 162
  94 -> 188
  95 -> 179
  96 -> 137
  97 -> 89
  98 -> 70
  99 -> 135
  100 -> 74
  101 -> 104
  102 -> 253
  103 -> 181
  104 -> 62
  105 -> 55
  106 -> 217
  107 -> 29
  108 -> 143
  109 -> 254
  110 -> 149
  111 -> 210
  112 -> 123
  113 -> 95
  114 -> 185
  115 -> 194
  116 -> 231
  117 -> 240
  118 -> 223
  119 -> 6
  120 -> 176
  121 -> 91
  122 -> 84
  123 -> 186
  124 -> 172
  125 -> 33
  126 -> 90
  127 -> 225
  128 -> 130
  129 -> 150
  130 -> 57
  131 -> 213
  132 -> 136
  133 -> 77
  134 -> 40
  135 -> 197
  136 -> 180
  137 -> 220
  138 -> 116
  139 -> 87
  140 -> 171
  141 -> 63
  142 -> 237
  143 -> 10
  144 -> 184
  145 -> 69
  146 -> 25
  147 -> 43
  148 -> 154
  149 -> 195
  150 -> 158
  151 -> 234
  152 -> 35
  153 -> 68
  154 -> 32
  155 -> 250
  156 -> 71
  157 -> 18
  158 -> 249
  159 -> 110
  160 -> 58
  161 -> 252
  162 -> 65
  163 -> 119
  164 -> 238
  165 -> 208
  166 -> 98
  167 -> 23
  168 -> 164
  169 -> 78
  170 -> 46
  171 -> 241
  172 -> 13
  173 -> 20
  174 -> 14
  175 -> 30
  176 -> 133
  177 -> 118
  178 -> 214
  179 -> 178
  180 -> 44
  181 -> 227
  182 -> 59
  183 -> 8
  184 -> 82
  185 -> 203
  186 -> 232
  187 -> 144
  188 -> 218
  189 -> 115
  190 -> 193
  191 -> 17
  192 -> 66
  193 -> 49
  194 -> 212
  195 -> 192
  196 -> 99
  197 -> 198
  198 -> 122
  199 -> 108
  200 -> 156
  201 -> 251
  202 -> 167
  203 -> 111
  204 -> 80
  205 -> 132
  206 -> 12
  207 -> 207
  208 -> 93
  209 -> 112
  210 -> 9
  211 -> 83
  212 -> 146
  213 -> 114
  214 -> 60
  215 -> 139
  216 -> 205
  217 -> 165
  218 -> 15
  219 -> 107
  220 -> 155
  221 -> 79
  222 -> 109
  223 -> 64
  224 -> 97
  225 -> 3
  226 -> 37
  227 -> 96
  228 -> 224
  229 -> 75
  230 -> 245
  231 -> 92
  232 -> 56
  233 -> 36
  234 -> 19
  235 -> 61
  236 -> 177
  237 -> 106
  238 -> 34
  239 -> 140
  240 -> 215
  241 -> 151
  242 -> 125
  243 -> 219
  244 -> 243
  245 -> 42
  246 -> 183
  247 -> 39
  248 -> 147
  249 -> 134
  250 -> 22
  251 -> 131
  252 -> 174
  253 -> 11
  254 -> 168
  else -> 161
}
