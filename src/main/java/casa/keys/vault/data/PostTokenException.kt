/*
 * Suspendable callback that hands the caught exception, unchanged, to the failure handler; the
 * scope is ignored.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class PostTokenException(private val onFailure: (Any) -> Unit, private val e: Exception) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(e)
    }
}
