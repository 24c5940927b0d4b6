/*
 * Asks the guest whether to follow a user, calling onAccept only on yes or when forced, and
 * reports a retargeted follow. UserRequestFollowingCookie keeps a per-thread flag that is true
 * only while its block runs. This lets handlers tell signals the guest fires from those the host
 * fires.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel

object UserNotifications {
  // With force the guest is not asked.
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force || Messages.showYesNoDialog(CodeWithMeCommonBundle.message("follow.request.text", user.name),
                                          CodeWithMeCommonBundle.message("follow.request.title")) == Messages.YES) {
      onAccept()
    }
  }

  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    Messages.showInfoMessage(CodeWithMeCommonBundle.message("following.retarget.text", fromUser.name, toUser.name),
                             CodeWithMeCommonBundle.message("following.retarget.title"))
  }
}

object UserRequestFollowingCookie {
  private val localChange = ThreadLocal.withInitial { false }

  // Signals fired inside block are the guest's own requests.
  fun using(block: () -> Unit) {
    // The finally clears the flag even if block throws. Signals handled on another thread never
    // see the flag set.
    localChange.set(true)
    try {
      block()
    }
    finally {
      localChange.set(false)
    }
  }

  fun isLocalChange(): Boolean = localChange.get()
}
