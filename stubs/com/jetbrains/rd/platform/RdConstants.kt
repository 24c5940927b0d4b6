// Stand-in for the remote platform's constants.
package com.jetbrains.rd.platform

object RdConstants {
  /** Characters a user's name may not show: control characters and markup brackets. */
  val notAllowedNameCharactersRegex = Regex("[\\p{Cntrl}<>]")
}
