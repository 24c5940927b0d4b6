package com.intellij.cwm.plugin.common

import java.text.MessageFormat
import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CommonBundle")

  // A key that the bundle lacks answers the key itself.
  fun message(key: String, vararg params: Any): String =
    if (bundle.containsKey(key)) MessageFormat.format(bundle.getString(key), *params) else key
}
