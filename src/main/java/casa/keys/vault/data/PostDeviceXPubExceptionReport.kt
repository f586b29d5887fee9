/*
 * A suspend block that, when run, passes the stored exception unchanged to the failure callback.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class PostDeviceXPubExceptionReport(
    private val onFailure: (Exception) -> Unit,
    private val e: Exception
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(e)
        return Unit
    }
}
