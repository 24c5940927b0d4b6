// Stand-in for the thin client's connection exit codes: the entries this project names.
package com.jetbrains.thinclient.connection

enum class ConnectionExitCode(val code: Int) {
  CONNECTED(0),
  PLATFORM_ID_DEFINED(1),
  OTHER_CONTROLLER_LAUNCHED(2),
  UNATTENDED_MODE_LIMIT_REACHED(3),
  GUEST_LIMIT_REACHED(4),
  RECONNECTING_TO_LOCAL(5),
  ALL_RETRIES_LOST(6),
  SESSION_NOT_FOUND(7),
  CONNECTION_DECLINED(8),
  FREE_USER_CONNECTED_SECOND_TIME(9),
  KICKED_BY_HOST(10),
  SESSION_ENDED_BY_HOST(11),
  SESSION_EXIT_CODE_HOST_EXITING(12),
  HANDSHAKE_TIMED_OUT(13),
  HANDSHAKE_FAILED(14),
}
