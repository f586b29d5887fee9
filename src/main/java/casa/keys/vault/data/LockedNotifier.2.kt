package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

/**
 * A locked device also surfaces as UnknownHostException; only the message distinguishes it from
 * offline.
 */
class LockedNotifier(private val onFailure: (Exception) -> Unit) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        onFailure(UnknownHostException("device is locked"))
    }
}
