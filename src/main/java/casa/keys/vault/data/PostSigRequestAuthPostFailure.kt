/*
 * Wraps a failure callback and its exception as a suspending block that forwards the exception
 * when invoked.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class PostSigRequestAuthPostFailure(private val onFailure: (networkError: Any) -> Unit, private val e: Exception) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) {onFailure(e)}
}
