// Stand-in for the thin client's message bundle: it holds no texts, so a key answers itself.
package com.jetbrains.thinclient

object PlatformFrontendSplitBundle {
  fun message(key: String) = key
}
