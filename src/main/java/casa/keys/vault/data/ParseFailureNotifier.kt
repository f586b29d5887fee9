/*
 * Runs as a suspend CoroutineScope block, ignoring the scope and handing the exception given at
 * construction to onFailure.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class ParseFailureNotifier(private val onFailure: (Exception) -> Unit, private val e: Exception) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) { onFailure(e) }
}
