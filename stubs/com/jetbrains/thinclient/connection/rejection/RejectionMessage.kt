// Stand-in for the thin client's rejection texts: one a reason.
package com.jetbrains.thinclient.connection.rejection

import com.jetbrains.rd.platform.codeWithMe.handshake.RejectionReason

class RejectionMessage(reason: RejectionReason) {
  val text = when (reason) {
    RejectionReason.UserDeclined -> "The host declined your request to join."
    RejectionReason.GuestLimitReached -> "The session has as many guests as it allows."
    RejectionReason.OtherControllerLaunched -> "Another controller took over the host."
  }
}
