// Stand-in for the coroutine library: the few calls this project makes, written on the stdlib's kotlin.coroutines.
package kotlinx.coroutines

import java.util.concurrent.CountDownLatch
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
  override val coroutineContext = context
}

object Dispatchers

/** Runs [block] in [context] (its interceptor decides the thread) and resumes the caller with its result. */
suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T =
  suspendCoroutine { continuation ->
    val scope = CoroutineScope(continuation.context + context)
    block.startCoroutine(scope, Continuation(scope.coroutineContext) { continuation.resumeWith(it) })
  }

/** Runs [block] and waits on the calling thread until it ends. */
fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T {
  val done = CountDownLatch(1)
  var result: Result<T>? = null
  block.startCoroutine(CoroutineScope(EmptyCoroutineContext), Continuation(EmptyCoroutineContext) {
    result = it
    done.countDown()
  })
  done.await()
  return result!!.getOrThrow()
}
