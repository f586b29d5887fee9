/*
 * Reports offline mode to the failure handler as an UnknownHostException, the same type the
 * locked-device case uses.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class PostTokenOffline(private val onFailure: (Any) -> Unit) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
