// The example: plays the remote host (and the guest's clicks) for one guest, one command a line from standard input.
package example

import com.intellij.cwm.frontend.GuestSession
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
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
import com.jetbrains.rd.platform.codeWithMe.client.state.ExitedState
import com.jetbrains.rd.platform.codeWithMe.client.state.RejectedState
import com.jetbrains.rd.platform.codeWithMe.handshake.RejectionReason
import com.jetbrains.rd.util.Lifetime
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.connection.ConnectionExitCode
import com.jetbrains.thinclient.restrictions.ThinClientRestrictions
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import com.jetbrains.thinclient.unattendedHost.UnattendedHostConnection
import com.jetbrains.thinclient.unattendedHost.UnattendedHostModel
import com.jetbrains.thinclient.unattendedHost.UnattendedHostSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.awt.EventQueue
import kotlin.coroutines.EmptyCoroutineContext

/**
 * registerUser compares each user's id with this session's client id to find me, so it must be set
 * before any user joins. Reading the lateinit property while it is unset would throw.
 */
fun main() {
  ClientSessionsUtil.currentSession = ClientAppSession(ClientId("guest"))
  val model = UserModel()
  val lifetime = Lifetime()
  // These handlers print what the guest sends through the model. follow prints its current value
  // at once, because Property.advise calls the handler immediately.
  model.jumpTo.advise(lifetime) { println("guest -> host: jump to $it") }
  model.follow.advise(lifetime) { println("follow = $it") }
  // The host's own ask-follow and ask-stop fire these same signals, and Signal.fire reaches every
  // handler. So only values fired inside UserRequestFollowingCookie.using are printed as sent by
  // the guest.
  model.followingRequest.advise(lifetime) { if (UserRequestFollowingCookie.isLocalChange()) println("guest -> host: $it") }
  model.stopFollowingRequest.advise(lifetime) { if (UserRequestFollowingCookie.isLocalChange()) println("guest -> host: stop following request to $it") }
  val guest = GuestSession(CoroutineScope(EmptyCoroutineContext), Project("example"), model)
  val handler = guest.sessionHandler
  val users = guest.userManager
  // Session states the guest sends are printed and handed straight back to the handler, as if the
  // host had answered with them.
  handler.host = {
    println("guest -> host: $it")
    handler.handleSessionState(it)
  }
  println("guest 'guest' joined; type 'help' for the commands")
  while (true) {
    // End of input ends the loop. 'join c2 3 Carol Ann' splits into five words, and a blank line
    // gives one empty word, which the empty branch ignores.
    val words = (readLine() ?: break).trim().split(Regex("\\s+"))
    // This is null when there is no second word. Branches that need an id use !!, so a missing id
    // throws and the catch below reports it.
    val id = words.getOrNull(1)?.let(::RdUserId)
    try {
      when (words[0]) {
        "join" -> {
          // Properties are stored before the user, so they exist when the users map calls its
          // views. In the example, id c2 gets colour bucket 3 and the name 'Carol Ann'.
          model.userProperties[id!!] = RdUserProperties(Property(false))
          model.users[id] = RdUserModel(id, words.drop(3).joinToString(" "), words[2].toInt())
        }
        "leave" -> model.users.remove(id!!)
        "connect", "disconnect" -> model.userProperties[id]!!.connected.set(words[0] == "connect")
        "follower" -> model.followers.add(id!!)
        "unfollower" -> model.followers.entries.filter { it.value == id }.forEach { model.followers.remove(it.key) }
        "lead" -> model.follow.value = id.takeIf { words[1] != "none" }
        "ask-follow" -> model.followingRequest.fire(RdUserFollowingRequest(id!!, words.getOrNull(2) == "force"))
        "ask-stop" -> model.stopFollowingRequest.fire(id!!)
        "retarget" -> model.followingRetarget.fire(RdFollowingRetarget(model.users[id!!]!!, model.users[RdUserId(words[2])]!!))
        "unattended" -> {
          val unattended = UnattendedHostSession()
          unattended.kickUser.advise(lifetime) {
            println("guest -> host: kick $it")
            model.users.remove(it)
          }
          // With this connection set, the user manager can offer a kick action, and the handler
          // above removes the kicked user from the model.
          ThinClientUnattendedHostControlHost.getInstance().session.value =
            UnattendedHostConnection(UnattendedHostModel().apply { session.value = unattended })
        }
        "restricted" -> ThinClientRestrictions.restricted = true
        "reject" -> runBlocking { handler.handleSessionState(RejectedState(RejectionReason.valueOf(words[1]))) }
        "exit" -> runBlocking {
          // EXIT_CODE is an enum name, not a number: 'exit SESSION_ENDED_BY_HOST bye all' gives
          // ExitedState(11, "bye all"). With no words after the code, the joined text is empty and
          // becomes null.
          handler.handleSessionState(ExitedState(ConnectionExitCode.valueOf(words[1]).code, words.drop(2).joinToString(" ").ifEmpty { null }))
        }
        "users" -> {
          // This returns only once everything queued earlier on the AWT event thread has run, so
          // state updated there is current in the print below.
          EventQueue.invokeAndWait {}
          println("session enabled: ${users.sessionEnabledProperty.value}, me: ${users.me.value?.name}, lead: ${users.lead.value?.name}, " +
                  "recent lead: ${users.recentLead.value?.name}, followers: ${users.followersList.map { it.name }}")
          users.connectableUsers.entries.forEach { println("  ${it.value.user.userId.clientIdValue} ${it.value.user.name} connected=${it.value.connected.value}") }
        }
        "user" -> {
          val user = users.getUserById(id!!)
          println("$user connected=${user?.let { users.getUserProperties(it)?.connected?.value }}")
        }
        "menu" -> users.createUserActions(users.getUserById(id!!)!!).forEachIndexed { i, action -> println("  ${i + 1}. ${action.text}") }
        "click" -> users.createUserActions(users.getUserById(id!!)!!)[words[2].toInt() - 1].actionPerformed()
        "help" -> println(HELP)
        "" -> {}
        else -> println("unknown command; type 'help'")
      }
    }
    catch (e: Exception) {
      // A missing id, an unknown user, or a bad number or enum name ends up here, and the loop
      // goes on to the next line.
      println("host log: $e")
    }
  }
}

/**
 * 'lead none' clears the lead. click's N counts from 1, matching menu's numbering, and indexes a
 * freshly built action list.
 */
private const val HELP = """host: join ID COLOUR NAME | leave ID | connect ID | disconnect ID | follower ID | unfollower ID | lead ID|none
      ask-follow ID [force] | ask-stop ID | retarget FROM TO | unattended | restricted
      reject UserDeclined|GuestLimitReached|OtherControllerLaunched | exit EXIT_CODE [MESSAGE]
guest: users | user ID | menu ID | click ID N"""
