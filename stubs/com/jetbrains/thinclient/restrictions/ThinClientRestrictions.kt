// Stand-in for the thin client's restrictions: the host marks a client as restricted.
package com.jetbrains.thinclient.restrictions

object ThinClientRestrictions {
  var restricted = false

  fun isRestricted() = restricted
}
