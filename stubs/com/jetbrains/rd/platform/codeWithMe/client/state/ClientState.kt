// Stand-in for the remote platform's client connection states.
package com.jetbrains.rd.platform.codeWithMe.client.state

import com.jetbrains.rd.platform.codeWithMe.handshake.RejectionReason

abstract class ClientState

data class ExitedState(val exitCode: Int, val message: String?) : ClientState()

data class RejectedState(val reason: RejectionReason) : ClientState()
