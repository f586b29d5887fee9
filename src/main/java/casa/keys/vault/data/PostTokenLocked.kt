/*
 * Reports a locked device to the failure handler as an UnknownHostException, the same type a host
 * that cannot be resolved gives.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class PostTokenLocked(private val onFailure: (Any) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("device is locked"))
    }
}
