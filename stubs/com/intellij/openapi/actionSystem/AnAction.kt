// Stand-in for the IDE platform's actions: a text and what it does.
package com.intellij.openapi.actionSystem

abstract class AnAction(val text: String) {
  abstract fun actionPerformed()
}

class Separator : AnAction("-") {
  override fun actionPerformed() {}
}
