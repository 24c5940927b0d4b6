/*
 * Checks how the guest's user manager tracks the host's user model and what its menus send back.
 * Each test gets fresh fields: a model, a manager built over it with 'guest' as the local client,
 * and three joined users. These are Alice with the host's id, Gus as the guest, and Carol.
 * Standard output is captured to read printed dialogs, and sent collects the values that menus
 * fire. reset clears the restriction flag and the unattended connection, which all tests share.
 */
package com.intellij.cwm.frontend

import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdFollowingRetarget
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.restrictions.ThinClientRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostConnection
import com.jetbrains.thinclient.unattendedHost.UnattendedHostModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession
import kotlinx.coroutines.CoroutineScope
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.awt.EventQueue
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.coroutines.EmptyCoroutineContext

class ThinClientUserManagerTest {
  private val output = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
  private val model = UserModel()
  private val manager = run {
    ClientSessionsUtil.currentSession = ClientAppSession(ClientId("guest"))
    GuestSession(CoroutineScope(EmptyCoroutineContext), Project("test"), model).userManager
  }
  /**
   * Field order matters here: the client session must be set and the manager built before these
   * joins run.
   */
  private val host = join("host", "Alice")
  private val me = join("guest", "Gus")
  private val carol = join("c2", "Carol")
  private val sent = mutableListOf<Any?>()

  private fun join(id: String, name: String): RdUserModel {
    // Properties go in before the user, as in the example's join command. Every test user gets
    // colour bucket 0.
    model.userProperties[RdUserId(id)] = RdUserProperties(Property(false))
    return RdUserModel(RdUserId(id), name, 0).also { model.users[it.userId] = it }
  }

  private fun menu(user: RdUserModel) = manager.createUserActions(user).map { it.text }

  @AfterEach
  fun reset() {
    ThinClientRestrictions.restricted = false
    ThinClientUnattendedHostControlHost.getInstance().session.value = null
  }

  @Test
  fun `users join sanitized, connect and leave, the local one is me`() {
    // The expected name 'Bobb' is this one with '<', '>' and the control character removed.
    join("c3", "Bo<b>\u0007b")
    model.userProperties[RdUserId("c3")]!!.connected.set(true)
    // Flushes the event thread so the connected change has reached the manager before it is read.
    EventQueue.invokeAndWait {}
    assertEquals(listOf("Alice", "Gus", "Carol", "Bobb"), manager.connectableUsers.entries.map { it.value.user.name })
    assertEquals(listOf(false, false, false, true), manager.connectableUsers.entries.map { it.value.connected.value })
    assertEquals(me, manager.me.value)
    assertTrue(manager.sessionEnabledProperty.value)
    model.users.remove(carol.userId)
    assertEquals(listOf("Alice", "Gus", "Bobb"), manager.connectableUsers.entries.map { it.value.user.name })
  }

  @Test
  fun `followers and lead come from the host`() {
    model.followers.add(carol.userId)
    model.follow.value = host.userId
    assertEquals(listOf(carol), manager.followersList)
    assertEquals(host, manager.lead.value)
    // ViewableList keys start at 0 for each list, so key 0 is Carol's entry.
    model.followers.remove(0)
    assertEquals(emptyList<RdUserModel>(), manager.followersList)
    // An id with no user behind it is refused with IllegalStateException.
    assertThrows<IllegalStateException> { model.followers.add(RdUserId("nobody")) }
  }

  @Test
  fun `a follow request asks, then following starts, my own request is not asked`() {
    // Supplies the single 'y' answer that the yes/no dialog reads.
    System.setIn(ByteArrayInputStream("y\n".toByteArray()))
    model.followingRequest.fire(RdUserFollowingRequest(carol.userId, false))
    assertEquals(carol.userId, model.follow.value)
    assertEquals(carol, manager.recentLead.value)
    // This request is forced, so no question is asked.
    model.followingRequest.fire(RdUserFollowingRequest(host.userId, true))
    assertEquals(host.userId, model.follow.value)
    // The guest's own request must not raise a question, so the count of '[question]' stays at
    // one, from the first request.
    manager.requestFollowing(carol, false)
    assertEquals(1, output.toString().split("[question]").size - 1)
  }

  @Test
  fun `a stop request to me stops following and notifies, one to another user fails`() {
    manager.startFollowing(carol)
    // A stop request naming me ends following but keeps Carol as the recent lead.
    model.stopFollowingRequest.fire(me.userId)
    assertNull(model.follow.value)
    assertEquals(carol, manager.recentLead.value)
    assertTrue(output.toString().contains("[info] Following stopped"))
    // A stop request naming anyone else is refused.
    assertThrows<IllegalStateException> { model.stopFollowingRequest.fire(carol.userId) }
  }

  @Test
  fun `retarget names both users`() {
    model.followingRetarget.fire(RdFollowingRetarget(host, carol))
    assertTrue(output.toString().contains("Following moved from Alice to Carol."))
  }

  @Test
  fun `look-ups`() {
    assertEquals(carol, manager.getUserById(carol.userId))
    assertEquals(model.userProperties[carol.userId], manager.getUserProperties(carol))
    assertNull(manager.getUserById(RdUserId("nobody")))
  }

  @Test
  fun `user menu actions reach the host`() {
    model.followers.add(carol.userId)
    model.jumpTo.advise(Lifetime()) { sent += it }
    model.followingRequest.advise(Lifetime()) { sent += it }
    model.stopFollowingRequest.advise(Lifetime()) { sent += it }
    assertEquals(listOf("Jump to Carol", "Follow Carol", "Ask Carol to follow you", "Ask Carol to stop following you"), menu(carol))
    // The actions are built before any of them runs, so index 1 is still Follow. Performing all
    // four sends Carol's id for jump, the follow request, and Carol's id for stop, while Follow
    // only sets model.follow.
    manager.createUserActions(carol).forEach { it.actionPerformed() }
    assertEquals(carol.userId, model.follow.value)
    assertEquals(listOf(carol.userId, RdUserFollowingRequest(carol.userId, false), carol.userId), sent)
    // Now that Carol is the lead, the second item has switched to stop following.
    assertEquals("Stop following Carol", menu(carol)[1])
    manager.createUserActions(carol)[1].actionPerformed()
    assertNull(model.follow.value)
    assertEquals(emptyList<String>(), menu(me))
  }

  @Test
  fun `restricted client and unattended session menus`() {
    ThinClientRestrictions.restricted = true
    // A restricted client gets no actions at all.
    assertEquals(emptyList<String>(), menu(carol))
    ThinClientRestrictions.restricted = false
    val unattended = UnattendedHostSession()
    unattended.kickUser.advise(Lifetime()) { sent += it }
    ThinClientUnattendedHostControlHost.getInstance().session.value =
      UnattendedHostConnection(UnattendedHostModel().apply { session.value = unattended })
    // Alice's menu stays at three items: she is not a follower and gets no kick action.
    assertEquals(listOf("Jump to Alice", "Follow Alice", "Ask Alice to follow you"), menu(host))
    val actions = manager.createUserActions(carol)
    // Carol's three items are followed by a separator and the kick action, which fires kickUser
    // with her id.
    assertTrue(actions[3] is Separator)
    assertEquals("Remove Carol from the session", actions[4].text)
    actions[4].actionPerformed()
    assertEquals(listOf(carol.userId), sent)
  }
}
