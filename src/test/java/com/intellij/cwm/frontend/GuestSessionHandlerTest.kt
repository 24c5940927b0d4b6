/*
 * Drives a guest's session handler with exit and rejection states, then checks what it prints and
 * the exit code it closes with. Standard output is captured because the dialog methods print
 * there. closedWithCode holds the code of the last close, or null if none.
 */
package com.intellij.cwm.frontend

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.codeWithMe.client.state.ExitedState
import com.jetbrains.rd.platform.codeWithMe.client.state.RejectedState
import com.jetbrains.rd.platform.codeWithMe.handshake.RejectionReason
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.connection.rejection.RejectionMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.EmptyCoroutineContext

class GuestSessionHandlerTest {
  private val output = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
  /**
   * The client session must be set before the session is built, since field initializers run in
   * order.
   */
  private val handler = run {
    ClientSessionsUtil.currentSession = ClientAppSession(ClientId("guest"))
    GuestSession(CoroutineScope(EmptyCoroutineContext), Project("test"), UserModel()).sessionHandler
  }

  private fun exit(code: ConnectionExitCode, message: String? = null) =
    runBlocking { handler.handleSessionState(ExitedState(code.code, message)) }

  @Test
  fun `session ended shows its dialog with the host's message then closes`() {
    exit(ConnectionExitCode.SESSION_ENDED_BY_HOST, "bye all")
    assertTrue(output.toString().contains("[error dialog] Session ended: The host ended the session. bye all"))
    assertEquals(ConnectionExitCode.SESSION_ENDED_BY_HOST.code, handler.closedWithCode)
  }

  @Test
  fun `declined connection comes back from the host as the declined dialog`() {
    // The host hands every state straight back, so the state the handler sends on rejection is
    // handled as well.
    handler.host = { handler.handleSessionState(it) }
    runBlocking { handler.handleSessionState(RejectedState(RejectionReason.UserDeclined)) }
    assertTrue(output.toString().contains("Connection declined: The host did not let you join. " + RejectionMessage(RejectionReason.UserDeclined).text))
    assertEquals(ConnectionExitCode.CONNECTION_DECLINED.code, handler.closedWithCode)
  }

  @Test
  fun `exit codes without a dialog, without a close, or without a needed message`() {
    // The connected and platform-id states neither close the session nor fail.
    exit(ConnectionExitCode.CONNECTED)
    exit(ConnectionExitCode.PLATFORM_ID_DEFINED)
    assertNull(handler.closedWithCode)
    // Reconnecting to local shows an error dialog but does not close the session.
    exit(ConnectionExitCode.RECONNECTING_TO_LOCAL)
    assertNull(handler.closedWithCode)
    assertTrue(output.toString().contains("[error dialog]"))
    // Session not found needs a host message; without one it throws IllegalArgumentException
    // before closing.
    assertThrows<IllegalArgumentException> { exit(ConnectionExitCode.SESSION_NOT_FOUND) }
    assertNull(handler.closedWithCode)
    // Clearing the capture lets the last check prove that the two remaining codes close without
    // any dialog. They print only their close lines, in the order 3 then 2.
    output.reset()
    exit(ConnectionExitCode.UNATTENDED_MODE_LIMIT_REACHED)
    assertEquals(ConnectionExitCode.UNATTENDED_MODE_LIMIT_REACHED.code, handler.closedWithCode)
    exit(ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED)
    assertEquals(ConnectionExitCode.OTHER_CONTROLLER_LAUNCHED.code, handler.closedWithCode)
    assertEquals("session closed with exit code 3\nsession closed with exit code 2\n", output.toString())
  }
}
