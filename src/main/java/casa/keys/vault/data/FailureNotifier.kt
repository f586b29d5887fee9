/*
 * A suspend block over CoroutineScope that, when run, ignores the scope and passes its stored
 * exception to onFailure.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class FailureNotifier(private val onFailure: (Exception) -> Unit, private val e: Exception) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        onFailure(e)
    }
}
