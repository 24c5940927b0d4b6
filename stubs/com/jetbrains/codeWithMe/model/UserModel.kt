// Stand-in for the protocol model of a shared session's users, as the host holds it.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class RdUserProperties(val connected: Property<Boolean>)

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

class UserModel {
  val users = ViewableMap<RdUserId, RdUserModel>()
  val userProperties = mutableMapOf<RdUserId, RdUserProperties>()
  val followers = ViewableList<RdUserId>()
  val follow = Property<RdUserId?>(null)
  val followingRequest = Signal<RdUserFollowingRequest>()
  val stopFollowingRequest = Signal<RdUserId>()
  val followingRetarget = Signal<RdFollowingRetarget>()
  val jumpTo = Signal<RdUserId>()
}
