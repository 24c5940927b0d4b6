/*
 * Shows the guest's session-ending and error dialogs using texts from the message bundle. Every
 * method except showFollowingStoppedNotification passes a key prefix, an optional host message and
 * an optional callback to showDialog. showDialog reads the prefix's .text and .title entries,
 * shows an error dialog, then runs the callback. A key the bundle lacks is shown as itself, for
 * example 'kicked.by.host.title'.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(errorCallback: (() -> Unit)? = null) = showDialog("guest.limit.reached", null, errorCallback)

  fun showNoRetriesLeftDialog(errorCallback: (() -> Unit)? = null) = showDialog("no.retries.left", null, errorCallback)

  /**
   * Session-not-found and the generic error dialog require a non-null message, unlike the other
   * dialogs that carry one.
   */
  fun showSessionNotFoundDialog(errorMessage: String, errorCallback: (() -> Unit)? = null) =
    showDialog("session.not.found", errorMessage, errorCallback)

  fun showCwmConnectionDeclinedDialog(errorMessage: String?, errorCallback: (() -> Unit)? = null) =
    showDialog("connection.declined", errorMessage, errorCallback)

  fun showFreeSessionEndedDialog(errorCallback: (() -> Unit)? = null) = showDialog("free.session.ended", null, errorCallback)

  fun showKickedByHostDialog(errorCallback: (() -> Unit)? = null) = showDialog("kicked.by.host", null, errorCallback)

  fun showSessionEndedByHostDialog(errorMessage: String?, errorCallback: (() -> Unit)? = null) =
    showDialog("session.ended.by.host", errorMessage, errorCallback)

  fun showCwmHostExitingDialog(errorMessage: String?, errorCallback: (() -> Unit)? = null) =
    showDialog("host.exiting", errorMessage, errorCallback)

  fun showCwmErrorDialog(errorMessage: String, errorCallback: (() -> Unit)? = null) = showDialog("error", errorMessage, errorCallback)

  fun showFollowingStoppedNotification(project: Project) {
    // This is an info message rather than an error dialog, and it takes no callback.
    Messages.showInfoMessage(CodeWithMeCommonBundle.message("following.stopped.text"), CodeWithMeCommonBundle.message("following.stopped.title"))
  }

  // Shows the dialog's own title and text, the host's message under it where one is given, then calls errorCallback.
  private fun showDialog(key: String, hostMessage: String?, errorCallback: (() -> Unit)?) {
    val text = CodeWithMeCommonBundle.message("$key.text")
    // With hostMessage 'bye all' the text becomes the bundle text followed by ' bye all'; with
    // null the bundle text stands alone.
    Messages.showErrorDialog(if (hostMessage == null) text else "$text $hostMessage", CodeWithMeCommonBundle.message("$key.title"))
    errorCallback?.invoke()
  }
}
