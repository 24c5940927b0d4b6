// Stand-in for the thin client's session handler: the guest's link to the host's end of the session.
package com.jetbrains.thinclient.connection.session

import com.jetbrains.rd.platform.codeWithMe.client.state.ClientState
import com.jetbrains.thinclient.connection.ConnectionExitCode
import kotlinx.coroutines.CoroutineScope

open class SessionHandler(val scope: CoroutineScope) {
  /** The host's end: it receives every state that the guest hands on. */
  var host: suspend (ClientState) -> Unit = {}
  var closedWithCode: Int? = null
    private set

  suspend fun processState(state: ClientState) = host(state)

  fun closeSession(exitCode: Int) {
    closedWithCode = exitCode
    println("session closed with exit code $exitCode")
  }

  fun exitCodeOf(code: Int) = ConnectionExitCode.entries.first { it.code == code }
}
