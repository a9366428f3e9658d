// Stand-in for the coroutine library: every block runs in place on the calling thread,
// with kotlin.coroutines from the standard library.
package kotlinx.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

interface CoroutineScope {
  val coroutineContext: CoroutineContext
}

fun CoroutineScope(context: CoroutineContext): CoroutineScope = object : CoroutineScope {
  override val coroutineContext: CoroutineContext = context
}

object Dispatchers

interface Deferred<out T> {
  suspend fun await(): T
}

fun <T> CompletableDeferred(value: T): Deferred<T> = object : Deferred<T> {
  override suspend fun await(): T = value
}

suspend fun <T> withContext(context: CoroutineContext, block: suspend CoroutineScope.() -> T): T = CoroutineScope(context).block()

fun CoroutineScope.launch(block: suspend CoroutineScope.() -> Unit) {
  block.startCoroutine(this, Continuation(coroutineContext) { it.getOrThrow() })
}

fun <T> runBlocking(block: suspend CoroutineScope.() -> T): T {
  var result: Result<T>? = null
  // A block that suspends leaves result null and fails below, unlike kotlinx, which blocks until
  // the block finishes.
  block.startCoroutine(CoroutineScope(EmptyCoroutineContext), Continuation(EmptyCoroutineContext) { result = it })
  // nothing suspends here, so the block has finished
  return result!!.getOrThrow()
}
