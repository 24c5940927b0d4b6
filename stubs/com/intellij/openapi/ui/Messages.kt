// Stand-in for the IDE platform's dialogs, on the console: a dialog is printed, a question's answer is read from standard input.
package com.intellij.openapi.ui

object Messages {
  const val YES = 0
  const val NO = 1

  fun showErrorDialog(message: String, title: String) = println("[error dialog] $title: $message")

  fun showInfoMessage(message: String, title: String) = println("[info] $title: $message")

  fun showYesNoDialog(message: String, title: String): Int {
    println("[question] $title: $message (y/n)")
    return if (readLine()?.trim()?.startsWith("y") == true) YES else NO
  }
}
