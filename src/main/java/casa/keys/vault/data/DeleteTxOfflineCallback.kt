/*
 * Suspend block reporting offline mode to the failure callback as an UnknownHostException; the
 * scope is unused.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class DeleteTxOfflineCallback(private val onFailure: (Exception) -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("offline mode == true"))
    }

}
