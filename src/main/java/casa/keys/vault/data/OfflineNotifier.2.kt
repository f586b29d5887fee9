package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * Offline mode surfaces as UnknownHostException, the same type as a failed host lookup.
 */
class OfflineNotifier(private val onFailure: (Exception) -> Unit) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        onFailure(UnknownHostException("offline mode == true"))
    }
}
