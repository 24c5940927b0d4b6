// Stand-in for the thin client's link to an unattended host: the session it controls, once the host starts one.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal

class ThinClientUnattendedHostControlHost {
  val session = Property<UnattendedHostConnection?>(null)

  companion object {
    private val instance = ThinClientUnattendedHostControlHost()

    fun getInstance() = instance
  }
}

class UnattendedHostConnection(val model: UnattendedHostModel)

class UnattendedHostModel {
  val session = Property<UnattendedHostSession?>(null)
}

class UnattendedHostSession {
  /** Asks the host to remove the user. */
  val kickUser = Signal<RdUserId>()
}
