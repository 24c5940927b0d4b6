/*
 * Holds the guest's view of the session's users and builds per-user menu actions from it.
 * Subclasses supply the look-ups and host requests through the abstract methods and fill the
 * shared properties. A user passed to registerUser stays in connectableUsers until its lifetime
 * ends, and the one matching the current client id becomes me. createUserActions reads me, lead
 * and followersList at call time.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession

abstract class UserManager(val project: Project) {
  class ConnectableUser(val user: RdUserModel) {
    val connected = Property(false)
  }

  abstract val cwmActionsAllowed: Boolean

  val serviceLifetime = Lifetime()
  val connectableUsers = ViewableList<ConnectableUser>()
  val followersList = mutableListOf<RdUserModel>()
  val leadProperty = Property<RdUserModel?>(null)
  /**
   * This is the same object as leadProperty, so both names read and set one state.
   */
  val lead get() = leadProperty
  var recentLead = Property<RdUserModel?>(null)
  val me = Property<RdUserModel?>(null)
  val sessionEnabledProperty = Property(false)

  // Keeps the user while the lifetime lives; the user with the local client id is me.
  protected fun registerUser(lifetime: Lifetime, user: RdUserModel) {
    // Entries are removed by the key that add returns, so two equal users stay separate entries
    // and each lifetime removes only its own.
    val key = connectableUsers.add(ConnectableUser(user))
    lifetime.onTermination { connectableUsers.remove(key) }
    if (user.userId.clientIdValue == ClientSessionsUtil.getCurrentSession(application).clientId.value) me.value = user
  }

  abstract fun jumpTo(user: RdUserModel)
  abstract fun startFollowing(user: RdUserModel)
  abstract fun stopFollowing()
  abstract fun requestFollowing(user: RdUserModel, force: Boolean)
  abstract fun requestStopFollowing(user: RdUserModel)
  abstract fun getUserById(id: RdUserId): RdUserModel?
  abstract fun getUserProperties(user: RdUserModel): RdUserProperties?

  open fun createUserActions(user: RdUserModel): List<AnAction> {
    // The menu is empty when actions are not allowed or the user is me. Otherwise the order is:
    // jump, then follow or stop following at index 1, then ask to follow, then ask to stop
    // following for a follower only.
    if (!cwmActionsAllowed || user == me.value) return emptyList()
    val actions = mutableListOf(action("action.jump.to", user) { jumpTo(user) })
    actions += if (lead.value == user) action("action.stop.following", user) { stopFollowing() }
               else action("action.follow", user) { startFollowing(user) }
    actions += action("action.ask.to.follow", user) { requestFollowing(user, false) }
    if (user in followersList) actions += action("action.ask.to.stop.following", user) { requestStopFollowing(user) }
    return actions
  }

  fun createKickAction(session: UnattendedHostSession, user: RdUserModel): AnAction =
    action("action.kick", user) { session.kickUser.fire(user.userId) }

  /**
   * The text is formatted once, with the user's name as the first parameter, so a menu must be
   * rebuilt to show changes.
   */
  private fun action(key: String, user: RdUserModel, perform: () -> Unit) = object : AnAction(CodeWithMeCommonBundle.message(key, user.name)) {
    override fun actionPerformed() = perform()
  }
}

fun RdUserModel.isHost() = userId.clientIdValue == ClientId.HOST
