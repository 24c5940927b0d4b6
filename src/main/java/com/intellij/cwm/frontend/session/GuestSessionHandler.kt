/*
 * Turns a guest's client session states into user-facing connection dialogs. A rejection from the
 * host becomes an exit state with an exit code and a message, and that state goes to processState.
 * An exit state is shown on the event dispatch thread by a dialog chosen from its exit code, and
 * most dialogs get a callback that calls closeSession. The companion object holds two parallel
 * nine-slot tables: one holds packed strings and the other caches their decoded forms. It supplies
 * the message keys and error texts used by these methods.
 */
package com.intellij.cwm.frontend.session

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.rd.platform.codeWithMe.client.state.ClientState
import com.jetbrains.rd.platform.codeWithMe.client.state.ExitedState
import com.jetbrains.rd.platform.codeWithMe.client.state.RejectedState
import com.jetbrains.rd.platform.codeWithMe.handshake.RejectionReason
import com.jetbrains.thinclient.PlatformFrontendSplitBundle
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.rejection.RejectionMessage
import com.jetbrains.thinclient.connection.session.SessionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GuestSessionHandler(scope: CoroutineScope) : SessionHandler(scope) {
  /**
   * Built once per handler by joining a decoded prefix to the current session's client id. The
   * handler can only be built while ClientSessionsUtil can return a current session for the
   * application. The value prefixes the error thrown for unmapped exit codes.
   */
  val clientTag: String =
    decodeString(126794345, 126784965, 126790808) + ClientSessionsUtil.getCurrentSession(application).clientId.value

  /**
   * The when is a statement with no else branch, so any ClientState other than these two is
   * ignored. A RejectedState is first rebuilt as an ExitedState and passed to processState rather
   * than straight to handleExit.
   */
  suspend fun handleSessionState(state: ClientState) {
    when (state) {
      is RejectedState -> processState(mapConnectionState(state))
      is ExitedState -> handleExit(state.exitCode, state.message)
    }
  }

  /**
   * The callback closes the session with the raw integer code, not the converted
   * ConnectionExitCode.
   */
  suspend fun handleExit(exitCode: Int, errorMessage: String?) {
    // showConnectionDialog asserts that it runs on the EDT. ModalityState.any() lets the dialog
    // run even while another modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      showConnectionDialog(exitCodeOf(exitCode), errorMessage) { closeSession(exitCode) }
    }
  }

  /**
   * errorCallback is run directly or handed to a dialog helper. Some branches never touch it, so
   * the session is not closed there: the two codes that return early and RECONNECTING_TO_LOCAL.
   */
  private fun showConnectionDialog(connectionCode: ConnectionExitCode, errorMessage: String?, errorCallback: (() -> Unit)? = null) {
    ThreadingAssertions.assertEventDispatchThread()
    when (connectionCode) {
      // These codes mean no failure happened, so nothing is shown and the callback is not run.
      ConnectionExitCode.PLATFORM_ID_DEFINED, ConnectionExitCode.CONNECTED -> return
      // For these two codes the callback runs at once, with no dialog.
      ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED, ConnectionExitCode.UNATTENDED_MODE_LIMIT_REACHED -> errorCallback?.invoke()
      ConnectionExitCode.GUEST_LIMIT_REACHED -> GuestNotifications.showGuestLimitReachedDialog(errorCallback = errorCallback)
      ConnectionExitCode.RECONNECTING_TO_LOCAL -> {
        // The title and text both come from bundle keys, and errorMessage is ignored here.
        Messages.showErrorDialog(
          PlatformFrontendSplitBundle.message(decodeString(438433525, 438412053, 438427654)),
                                 PlatformFrontendSplitBundle.message(decodeString(438433522, -438420958, 438427654))
        )
      }
      ConnectionExitCode.ALL_RETRIES_LOST -> GuestNotifications.showNoRetriesLeftDialog(errorCallback = errorCallback)
      ConnectionExitCode.SESSION_NOT_FOUND -> {
        // This dialog needs a message, so a null errorMessage throws IllegalArgumentException
        // before anything is shown.
        require(errorMessage != null) { decodeString(438433523, 438428280, 438427654) }
        GuestNotifications.showSessionNotFoundDialog(errorMessage, errorCallback)
      }
      ConnectionExitCode.CONNECTION_DECLINED -> GuestNotifications.showCwmConnectionDeclinedDialog(errorMessage, errorCallback = errorCallback)
      ConnectionExitCode.FREE_USER_CONNECTED_SECOND_TIME -> GuestNotifications.showFreeSessionEndedDialog(errorCallback = errorCallback)
      ConnectionExitCode.KICKED_BY_HOST -> GuestNotifications.showKickedByHostDialog(errorCallback = errorCallback)
      ConnectionExitCode.SESSION_ENDED_BY_HOST -> GuestNotifications.showSessionEndedByHostDialog(errorMessage, errorCallback = errorCallback)
      ConnectionExitCode.SESSION_EXIT_CODE_HOST_EXITING -> GuestNotifications.showCwmHostExitingDialog(errorMessage, errorCallback = errorCallback)
      ConnectionExitCode.HANDSHAKE_TIMED_OUT, ConnectionExitCode.HANDSHAKE_FAILED -> {
        // A null errorMessage is replaced by a generic text from CodeWithMeCommonBundle, so this
        // dialog always gets a non-null message.
        GuestNotifications.showCwmErrorDialog(errorMessage ?: CodeWithMeCommonBundle.message(decodeString(438433520, -438421259, 438427654)), errorCallback = errorCallback)
      }
      else -> {
        // Any code not listed above throws IllegalStateException. The message names the client and
        // the code, and it is thrown on the EDT inside handleExit's withContext.
        error("$clientTag${decodeString(438433521, -438430932, 438427654)}$connectionCode")
      }
    }
  }

  /**
   * Only three rejection reasons are mapped. Any other reason throws IllegalStateException, so a
   * new RejectionReason needs its own branch here and a matching exit code in
   * showConnectionDialog.
   */
  private fun mapConnectionState(state: RejectedState): ExitedState {
    val (exitCode, message) = when (state.reason) {
      RejectionReason.UserDeclined -> ConnectionExitCode.CONNECTION_DECLINED to RejectionMessage(RejectionReason.UserDeclined).text
      RejectionReason.GuestLimitReached -> ConnectionExitCode.GUEST_LIMIT_REACHED to RejectionMessage(RejectionReason.GuestLimitReached).text
      RejectionReason.OtherControllerLaunched -> ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED to RejectionMessage(RejectionReason.OtherControllerLaunched).text
      else -> error("${decodeString(1611756785, -1611759082, 1611751945)}${state.reason}")
    }
    // Only the numeric code is stored. handleExit turns it back into a ConnectionExitCode through
    // exitCodeOf.
    return ExitedState(exitCode.code, message)
  }

  private companion object {
    /**
     * Slots are filled in order by unpackStrings. Any index that decodeString computes must fall
     * in 0..8, or the array access throws.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls(9)
    /**
     * Null slots here mean the string has not been decoded yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(9)

    init {
      // Each call returns the next free slot, and that value is passed to the next call. This way
      // the second batch is appended after the first instead of overwriting it.
      var count = 0
      count = unpackStrings("", 2, 62, count)
      unpackStrings("", 30, 53, count)
    }

    // Splits length-prefixed chunks out of the packed data and removes the per-character mask.
    private fun unpackStrings(data: String, firstLength: Int, seed: Int, start: Int): Int {
      var count = start
      if (data.isEmpty()) return count
      var position = 0
      // Only the first chunk's length comes from the caller. Every later chunk is preceded by one
      // char whose code is its length.
      var length = firstLength
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every seven chars and is combined with the seed. For example, with
          // seed 1 the first char of each chunk is XORed with 1 xor 35 = 34.
          val mask = when (i % 7) {
            0 -> 35
            1 -> 24
            2 -> 119
            3 -> 28
            4 -> 61
            5 -> 61
            else -> 79
          }
          chars[i] = (chars[i].code xor (seed xor mask)).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        position += length
        // Reaching the end exactly stops the loop. A length prefix that points past the end makes
        // substring throw.
        if (position >= data.length) {
          return count
        }
        length = data[position].code
        // Skips the length char so that the next substring starts at the chunk's first data char.
        position++
      }
    }

    // Strings are stored encrypted and decoded lazily on first use.
    private fun decodeString(id: Int, seed: Int, salt: Int): String {
      // The id is combined with the salt and cut to 16 bits, which gives the slot index.
      val index = (id xor salt xor 0x16f0) and 0xffff
      if (decodedStrings[index] == null) {
        // An empty slot gives "" and nothing is cached, so a later call tries again.
        val chars = encodedStrings[index]?.toCharArray() ?: return ""
        // Only the low byte of the first char picks the shift, through the substitute table.
        val shift = substitute(chars[0].code and 0xff)
        val mixed = seed xor salt
        // The low byte of seed xor salt minus the shift gives the key for even positions. The wrap
        // keeps it in 0..255, so 10 - 20 = -10 becomes 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key is built the same way from the second byte of seed xor salt.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three within eight bits and then mixed with the decoded
            // char. For example, key 1 rotates to 32. Each char therefore depends on every earlier
            // char of the same parity, so decoding must run from index 0 in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Caching the interned result means each slot is decoded at most once, once it has data.
        decodedStrings[index] = String(chars).intern()
      }
      // The slot was either filled earlier or set just above, so the non-null assertion holds.
      return decodedStrings[index]!!
    }

    /**
     * The caller masks its input to 0..255. Values 0..254 have fixed entries, and anything else,
     * including 255, gives 254.
     */
    private fun substitute(value: Int): Int = when (value) {
      0 -> 199
      1 -> 139
      2 -> 64
      3 -> 71
      4 -> 255
      5 -> 100
      6 -> 63
      7 -> 17
      8 -> 247
      9 -> 227
      10 -> 107
      11 -> 8
      12 -> 237
      13 -> 58
      14 -> 236
      15 -> 138
      16 -> 105
      17 -> 14
      18 -> 3
      19 -> 25
      20 -> 27
      21 -> 6
      22 -> 170
      23 -> 141
      24 -> 108
      25 -> 116
      26 -> 101
      27 -> 104
      28 -> 56
      29 -> 129
      30 -> 134
      31 -> 127
      32 -> 117
      33 -> 231
      34 -> 32
      35 -> 147
      36 -> 1
      37 -> 40
      38 -> 249
      39 -> 76
      40 -> 152
      41 -> 66
      42 -> 73
      43 -> 172
      44 -> 224
      45 -> 219
      46 -> 54
      47 -> 82
      48 -> 126
      49 -> 183
      50 -> 200
      51 -> 240
      52 -> 42
      53 -> 144
      54 -> 123
      55 -> 135
      56 -> 158
      57 -> 67
      58 -> 148
      59 -> 137
      60 -> 91
      61 -> 52
      62 -> 53
      63 -> 45
      64 -> 250
      65 -> 2
      66 -> 62
      67 -> 44
      68 -> 49
      69 -> 18
      70 -> 203
      71 -> 121
      72 -> 37
      73 -> 133
      74 -> 206
      75 -> 150
      76 -> 72
      77 -> 136
      78 -> 228
      79 -> 125
      80 -> 216
      81 -> 26
      82 -> 194
      83 -> 153
      84 -> 176
      85 -> 208
      86 -> 50
      87 -> 149
      88 -> 184
      89 -> 159
      90 -> 115
      91 -> 217
      92 -> 234
      93 -> 230
      94 -> 22
      95 -> 160
      96 -> 51
      97 -> 48
      98 -> 132
      99 -> 174
      100 -> 181
      101 -> 221
      102 -> 99
      103 -> 68
      104 -> 124
      105 -> 89
      106 -> 226
      107 -> 79
      108 -> 244
      109 -> 110
      110 -> 175
      111 -> 20
      112 -> 59
      113 -> 186
      114 -> 38
      115 -> 156
      116 -> 33
      117 -> 202
      118 -> 212
      119 -> 81
      120 -> 60
      121 -> 94
      122 -> 96
      123 -> 207
      124 -> 34
      125 -> 196
      126 -> 168
      127 -> 209
      128 -> 0
      129 -> 191
      130 -> 192
      131 -> 204
      132 -> 109
      133 -> 162
      134 -> 112
      135 -> 163
      136 -> 155
      137 -> 97
      138 -> 98
      139 -> 214
      140 -> 251
      141 -> 15
      142 -> 215
      143 -> 7
      144 -> 190
      145 -> 29
      146 -> 114
      147 -> 19
      148 -> 119
      149 -> 213
      150 -> 185
      151 -> 167
      152 -> 130
      153 -> 11
      154 -> 83
      155 -> 43
      156 -> 189
      157 -> 173
      158 -> 248
      159 -> 225
      160 -> 246
      161 -> 232
      162 -> 102
      163 -> 182
      164 -> 46
      165 -> 229
      166 -> 154
      167 -> 4
      168 -> 36
      169 -> 39
      170 -> 241
      171 -> 70
      172 -> 55
      173 -> 169
      174 -> 218
      175 -> 179
      176 -> 187
      177 -> 193
      178 -> 69
      179 -> 195
      180 -> 161
      181 -> 157
      182 -> 122
      183 -> 145
      184 -> 85
      185 -> 103
      186 -> 5
      187 -> 21
      188 -> 220
      189 -> 61
      190 -> 95
      191 -> 140
      192 -> 239
      193 -> 210
      194 -> 12
      195 -> 106
      196 -> 111
      197 -> 223
      198 -> 88
      199 -> 151
      200 -> 93
      201 -> 65
      202 -> 30
      203 -> 35
      204 -> 201
      205 -> 238
      206 -> 24
      207 -> 120
      208 -> 211
      209 -> 164
      210 -> 28
      211 -> 166
      212 -> 245
      213 -> 252
      214 -> 16
      215 -> 165
      216 -> 180
      217 -> 243
      218 -> 143
      219 -> 31
      220 -> 242
      221 -> 128
      222 -> 86
      223 -> 113
      224 -> 10
      225 -> 74
      226 -> 131
      227 -> 177
      228 -> 198
      229 -> 23
      230 -> 142
      231 -> 47
      232 -> 178
      233 -> 188
      234 -> 197
      235 -> 57
      236 -> 9
      237 -> 41
      238 -> 75
      239 -> 77
      240 -> 78
      241 -> 87
      242 -> 235
      243 -> 222
      244 -> 84
      245 -> 146
      246 -> 233
      247 -> 253
      248 -> 118
      249 -> 13
      250 -> 90
      251 -> 205
      252 -> 92
      253 -> 171
      254 -> 80
      else -> 254
    }
  }
}
