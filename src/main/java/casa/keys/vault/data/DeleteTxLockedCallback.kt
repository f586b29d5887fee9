/*
 * Suspend block reporting a locked device to the failure callback as an UnknownHostException,
 * ignoring the scope.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class DeleteTxLockedCallback(private val onFailure: (Exception) -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("device is locked"))
    }

}
