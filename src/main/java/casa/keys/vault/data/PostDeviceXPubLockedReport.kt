/*
 * A suspend block reporting a locked device to the failure callback as an UnknownHostException;
 * the given scope is unused.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope

class PostDeviceXPubLockedReport(
    private val onFailure: (Exception) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("device is locked"))
        return Unit
    }
}
