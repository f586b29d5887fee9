/*
 * A suspend block reporting offline mode to the failure callback as an UnknownHostException; the
 * given scope is unused.
 */
package casa.keys.vault.data

import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope

class PostDeviceXPubOfflineReport(
    private val onFailure: (Exception) -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("offline mode == true"))
        return Unit
    }
}
