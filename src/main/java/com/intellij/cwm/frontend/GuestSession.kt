/*
 * Pairs a session handler running in the given scope with a user manager that is bound to the
 * given user model as it is constructed.
 */
package com.intellij.cwm.frontend

import com.intellij.cwm.frontend.session.GuestSessionHandler
import com.intellij.cwm.frontend.users.ThinClientUserManager
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.UserModel
import kotlinx.coroutines.CoroutineScope

// The host starts this when the guest has joined.
class GuestSession(scope: CoroutineScope, project: Project, model: UserModel) {
  val sessionHandler = GuestSessionHandler(scope)
  val userManager = ThinClientUserManager(project).apply { bindWithModel(model) }
}
