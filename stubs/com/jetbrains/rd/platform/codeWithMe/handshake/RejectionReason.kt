// Stand-in for the remote platform's handshake rejection reasons.
package com.jetbrains.rd.platform.codeWithMe.handshake

enum class RejectionReason { UserDeclined, GuestLimitReached, OtherControllerLaunched }
