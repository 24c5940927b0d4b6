// Stand-in for the IDE platform's application, event-thread dispatcher and modality state.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import java.awt.EventQueue
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext

class Application {
  /**
   * Posts straight onto the AWT queue with no modality, unlike the platform's invokeLater, which
   * runs under the default modality state.
   */
  fun invokeLater(runnable: () -> Unit) = EventQueue.invokeLater(runnable)
}

/** Resumes coroutines on the AWT event thread. */
val Dispatchers.EDT: CoroutineContext
  get() = EdtInterceptor

private object EdtInterceptor : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
  override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
    Continuation(continuation.context) { result -> EventQueue.invokeLater { continuation.resumeWith(result) } }
}

class ModalityState : AbstractCoroutineContextElement(ModalityState) {
  companion object Key : CoroutineContext.Key<ModalityState> {
    fun any() = ModalityState()
  }
}

fun ModalityState.asContextElement(): CoroutineContext = this
