/*
 * Suspend block that, when run, hands its stored exception to the failure callback, ignoring the
 * scope.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class DeleteTxExceptionCallback(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        return onFailure(e)
    }
}
