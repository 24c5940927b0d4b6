// Stand-in for the IDE platform's client sessions: the local client's id, set by the host when the guest joins.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String) {
  companion object {
    /** The id the host gives its own user. */
    const val HOST = "host"
  }
}

class ClientAppSession(val clientId: ClientId)

object ClientSessionsUtil {
  lateinit var currentSession: ClientAppSession

  fun getCurrentSession(application: Application) = currentSession
}
