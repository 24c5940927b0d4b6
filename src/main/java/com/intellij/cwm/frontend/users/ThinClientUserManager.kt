/*
 * Keeps this client's view of session users in step with a shared UserModel. bindWithModel
 * subscribes to the model's users, followers, follow target and request signals for
 * serviceLifetime, and mirrors them into the UserManager base state: registered users, the
 * followers list, the lead property and the session flag. The outgoing operations (jump, follow,
 * stop, requests) write to or fire on the same model, so bindWithModel must run first. Requests
 * sent from here are wrapped in UserRequestFollowingCookie so the incoming handlers can skip their
 * own echoes. A companion string table and decoder supply the text of error and debug messages.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.restrictions.ThinClientRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

/**
 * Client-side UserManager whose user state comes entirely from the UserModel handed to
 * bindWithModel.
 */
@Suppress("SameParameterValue")
class ThinClientUserManager(project: Project) : UserManager(project) {
  companion object {
    /**
     * encryptedStrings is filled in order by the init block through count, and decryptedStrings
     * caches decoded results by the same slot. Both have 31 slots, so any index that decrypt
     * computes must stay below 31 or the array access throws.
     */
    private val encryptedStrings = arrayOfNulls<String>(31)
    private val decryptedStrings = arrayOfNulls<String>(31)

    init {
      // Unpacks the XOR-masked string table; each following chunk is preceded by a char holding its length.
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 7
      var position = -1
      var key = 114
      var lastPart = false
      // Each pass XORs one chunk, stores it in the next slot and then reads the following chunk's
      // length from the char just after it. Both data blocks are handled by the same loop with
      // different chunk lengths and keys.
      while (data.isNotEmpty()) {
        // position starts at -1, so the first increment lands on 0. On later passes the increment
        // steps past the length char read at the end of the previous pass.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 66
            1 -> 65
            2 -> 93
            3 -> 14
            4 -> 71
            5 -> 65
            else -> 30
          }
          // Each char is XORed with key xor a mask that cycles on j % 7, so applying the same step
          // again gives back the input.
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        encryptedStrings[count++] = String(chars).intern()
        position += chunkLength
        // While data remains, the next chunk length comes from data[position]. Otherwise the loop
        // switches once to the second block with chunk length 8 and key 111, and lastPart ends the
        // loop after that block.
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        if (lastPart) break
        lastPart = true
        data = ""
        length = data.length
        chunkLength = 8
        position = -1
        key = 111
      }
    }

    private val logger = Logger.getInstance(ThinClientUserManager::class.java)

    // Decodes an entry of the encrypted string table and caches the result.
    private fun decrypt(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits of indexKey xor seed xor the constant are kept. Each call site passes
      // an indexKey and seed pair chosen to land on a table slot.
      val index = (indexKey xor seed xor 0xffffa0f1.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        // If the slot in encryptedStrings is still null, the method returns an empty string and
        // caches nothing, so a later call tries again.
        val chars = encryptedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first char picks a shift from a 256-way substitution. The one byte
        // value not listed, 255, falls to the else branch.
        val shift = when (chars[0].code and 0xff) {
          0 -> 100
          1 -> 23
          2 -> 85
          3 -> 237
          4 -> 172
          5 -> 240
          6 -> 158
          7 -> 130
          8 -> 2
          9 -> 25
          10 -> 127
          11 -> 48
          12 -> 12
          13 -> 63
          14 -> 184
          15 -> 219
          16 -> 255
          17 -> 147
          18 -> 185
          19 -> 34
          20 -> 124
          21 -> 233
          22 -> 251
          23 -> 244
          24 -> 169
          25 -> 207
          26 -> 8
          27 -> 214
          28 -> 29
          29 -> 104
          30 -> 120
          31 -> 19
          32 -> 142
          33 -> 170
          34 -> 141
          35 -> 109
          36 -> 11
          37 -> 30
          38 -> 53
          39 -> 107
          40 -> 86
          41 -> 201
          42 -> 45
          43 -> 69
          44 -> 252
          45 -> 79
          46 -> 189
          47 -> 196
          48 -> 91
          49 -> 161
          50 -> 242
          51 -> 51
          52 -> 229
          53 -> 136
          54 -> 89
          55 -> 235
          56 -> 17
          57 -> 39
          58 -> 194
          59 -> 13
          60 -> 227
          61 -> 46
          62 -> 87
          63 -> 221
          64 -> 253
          65 -> 43
          66 -> 18
          67 -> 228
          68 -> 152
          69 -> 154
          70 -> 145
          71 -> 164
          72 -> 156
          73 -> 146
          74 -> 186
          75 -> 75
          76 -> 234
          77 -> 58
          78 -> 96
          79 -> 9
          80 -> 149
          81 -> 31
          82 -> 241
          83 -> 138
          84 -> 102
          85 -> 135
          86 -> 209
          87 -> 123
          88 -> 129
          89 -> 59
          90 -> 21
          91 -> 174
          92 -> 55
          93 -> 15
          94 -> 134
          95 -> 153
          96 -> 199
          97 -> 35
          98 -> 115
          99 -> 98
          100 -> 54
          101 -> 47
          102 -> 49
          103 -> 230
          104 -> 65
          105 -> 195
          106 -> 133
          107 -> 155
          108 -> 203
          109 -> 200
          110 -> 28
          111 -> 248
          112 -> 67
          113 -> 202
          114 -> 243
          115 -> 246
          116 -> 139
          117 -> 157
          118 -> 90
          119 -> 111
          120 -> 168
          121 -> 97
          122 -> 50
          123 -> 163
          124 -> 238
          125 -> 178
          126 -> 232
          127 -> 215
          128 -> 137
          129 -> 36
          130 -> 198
          131 -> 176
          132 -> 1
          133 -> 110
          134 -> 148
          135 -> 78
          136 -> 249
          137 -> 93
          138 -> 132
          139 -> 27
          140 -> 7
          141 -> 212
          142 -> 236
          143 -> 0
          144 -> 81
          145 -> 116
          146 -> 216
          147 -> 128
          148 -> 180
          149 -> 245
          150 -> 66
          151 -> 211
          152 -> 160
          153 -> 92
          154 -> 41
          155 -> 247
          156 -> 61
          157 -> 95
          158 -> 205
          159 -> 42
          160 -> 32
          161 -> 4
          162 -> 6
          163 -> 62
          164 -> 117
          165 -> 72
          166 -> 151
          167 -> 166
          168 -> 218
          169 -> 74
          170 -> 121
          171 -> 20
          172 -> 52
          173 -> 94
          174 -> 84
          175 -> 165
          176 -> 208
          177 -> 217
          178 -> 83
          179 -> 181
          180 -> 179
          181 -> 150
          182 -> 37
          183 -> 188
          184 -> 220
          185 -> 192
          186 -> 44
          187 -> 223
          188 -> 131
          189 -> 144
          190 -> 71
          191 -> 99
          192 -> 239
          193 -> 225
          194 -> 204
          195 -> 122
          196 -> 175
          197 -> 197
          198 -> 213
          199 -> 103
          200 -> 3
          201 -> 60
          202 -> 210
          203 -> 171
          204 -> 82
          205 -> 226
          206 -> 112
          207 -> 182
          208 -> 40
          209 -> 88
          210 -> 76
          211 -> 64
          212 -> 177
          213 -> 140
          214 -> 167
          215 -> 68
          216 -> 56
          217 -> 14
          218 -> 187
          219 -> 26
          220 -> 113
          221 -> 118
          222 -> 224
          223 -> 143
          224 -> 38
          225 -> 126
          226 -> 24
          227 -> 10
          228 -> 70
          229 -> 173
          230 -> 105
          231 -> 108
          232 -> 193
          233 -> 190
          234 -> 206
          235 -> 101
          236 -> 125
          237 -> 73
          238 -> 114
          239 -> 222
          240 -> 77
          241 -> 250
          242 -> 191
          243 -> 16
          244 -> 162
          245 -> 33
          246 -> 254
          247 -> 80
          248 -> 159
          249 -> 119
          250 -> 22
          251 -> 57
          252 -> 5
          253 -> 183
          254 -> 231
          else -> 106
        }
        val mixed = charKey xor seed
        // The low byte of mixed minus shift is wrapped into 0..255. For example, a low byte of 10
        // with shift 100 gives -90, and adding 256 gives 166.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The second byte of mixed gives the starting key for odd positions in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions each keep their own running key. After a char is decoded, that
        // key is rotated right by 3 within 8 bits and XORed with the decoded char. For example,
        // key 0x01 becomes 0x20, and XOR with 0x41 gives 0x61. Each char therefore depends on all
        // earlier chars of the same parity, so an entry can only be decoded whole and from its
        // start.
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
        decryptedStrings[index] = String(chars).intern()
      }
      // At this point the slot is non-null, because it was either filled on an earlier call or
      // filled just above.
      return decryptedStrings[index]!!
    }
  }

  /**
   * model is assigned only in bindWithModel. Any override that reads it before that throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var model: UserModel

  /**
   * Collaboration actions are offered only while thin client restrictions are off.
   */
  override val cwmActionsAllowed: Boolean
    get() = !ThinClientRestrictions.isRestricted()

  /**
   * Every subscription below ends with serviceLifetime. Each view callback also gets a per-entry
   * lifetime that ends when the entry is removed, so registrations, flows and addUnique entries
   * undo themselves.
   */
  internal fun bindWithModel(model: UserModel) {
    this.model = model
    // The model's connected flag is streamed into each connectable user while that entry lives.
    // The properties are looked up once, so a user with no properties entry at that moment is
    // skipped and not revisited.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = this.model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each model user is registered as a copy whose name has disallowed characters removed.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, sanitizeUser(user))
    }

    // A follower id that is missing from model.users throws IllegalStateException through error.
    // Otherwise the follower stays in followersList for as long as the id stays in followers.
    model.followers.view(serviceLifetime) { lt, _, followerId ->
      val follower = this.model.users[followerId]
                     ?: error(decrypt(-1288155960 - 14317, -1288155960 - 2996, 47048359916581L.toInt()) + followerId +
                              decrypt(-1288155960 - 14340, -1288155960 - -10861, 47048359916581L.toInt()))
      logger.debug {
        decrypt(-1288155960 - 14339, 1288155960 - 4854, 47048359916581L.toInt()) + follower.userId.clientIdValue +
        decrypt(-1288155960 - 14338, -1288155960 - 2099, 47048359916581L.toInt()) + follower.name
      }
      followersList.addUnique(lt, follower)
    }

    // A null id clears the lead. An id that is not found in users also leaves the lead null.
    model.follow.advise(serviceLifetime) { rdUserId ->
      if (rdUserId == null) {
        logger.debug { decrypt(1887145860 - 16765, 1887145860 - 13855, 109665807822565L.toInt()) }
      }
      else {
        logger.debug { decrypt(1887145860 - 16772, 1887145860 - 23765, 109665807822565L.toInt()) + rdUserId }
      }
      leadProperty.value = if (rdUserId == null) null else this.model.users[rdUserId]
    }

    model.followingRequest.advise(serviceLifetime) {
      // A request fired by this client inside requestFollowing carries the cookie and is ignored
      // here. Only requests from elsewhere prompt the user.
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val guestModel = this.model.users[it.userId]
                       ?: error(decrypt(1185134940 + 2654, 1185134940 - 9670, 86950427779933L.toInt()) + it.userId +
                                decrypt(1185134940 + 2655, -1185134940 - 16063, 86950427779933L.toInt()))
      logger.debug {
        decrypt(1185134940 + 2648, -1185134940 - 6857, 86950427779933L.toInt()) + guestModel.userId.clientIdValue +
        decrypt(1185134940 + 2649, 1185134940 + 17159, 86950427779933L.toInt()) + guestModel.name
      }
      // The prompt's callback starts following only if the user accepts.
      UserNotifications.askForFollowOtherUser(project, guestModel, it.force) {
        startFollowing(guestModel)
      }
    }

    // The handler stops following and shows a notification only when this client is currently
    // following someone. A request addressed to a different user id throws instead.
    model.stopFollowingRequest.advise(serviceLifetime) {
      if (UserRequestFollowingCookie.isLocalChange()) return@advise
      val myUserId = me.value?.userId
      if (myUserId != it) error(decrypt(-2110358070 - -27932, 2110358070 - 12366, 9253469899276L.toInt()))
      if (lead.value != null) {
        logger.debug { decrypt(-2110358070 - -27927, 2110358070 - 2801, 9253469899276L.toInt()) }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    model.followingRetarget.advise(serviceLifetime) {
      UserNotifications.showFollowingRetargetNotification(project, it.fromUser, it.toUser)
    }

    // Enabling the session is queued on the application event thread, after all the subscriptions
    // above exist.
    application.invokeLater {
      sessionEnabledProperty.set(true)
    }
  }

  /**
   * The copy keeps userId and colorBucket, so lookups by id still match the model's entry.
   */
  private fun sanitizeUser(user: RdUserModel): RdUserModel {
    val sanitizedName = RdConstants.notAllowedNameCharactersRegex.replace(user.name, "")
    return RdUserModel(user.userId, sanitizedName, user.colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { decrypt(-1935379620 - -1891, 1935379620 + 24815, 120742056024651L.toInt()) + user.userId }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // The user is matched by value equality across the users map. No match or several matches give
    // null, which clears following just as stopFollowing does.
    val userId = model.users.entries.filter { it.value == user }.singleOrNull()?.key
    model.follow.value = userId

    recentLead = Property(lead.value)
  }

  /**
   * The current lead is captured before follow is cleared, so recentLead keeps the user who was
   * being followed.
   */
  override fun stopFollowing() {
    val recentLead = Property(lead.value)
    model.follow.value = null
    this.recentLead = recentLead
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this fire as local, so the followingRequest handler in bindWithModel
    // returns early for it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    // Wrapped the same way, so this client's own stopFollowingRequest handler skips the request.
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? {
    return model.users[id]
  }

  override fun getUserProperties(user: RdUserModel): RdUserProperties? {
    return model.userProperties[user.userId]
  }

  /**
   * A kick action, after a separator, is added only during an unattended host session and only for
   * users who are not the host.
   */
  override fun createUserActions(user: RdUserModel): List<AnAction> {
    val unattendedSession = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    if (unattendedSession == null || user.isHost()) return super.createUserActions(user)

    return super.createUserActions(user) + listOf(Separator(), createKickAction(unattendedSession, user))
  }
}
