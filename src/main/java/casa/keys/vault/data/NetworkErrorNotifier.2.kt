package casa.keys.vault.data

import casa.keys.vault.Repository
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the HTTP response code and raw body into Repository.NetworkError before calling onFailure.
 */
class NetworkErrorNotifier(
    private val onFailure: (Exception) -> Unit,
    private val responseCode: Int,
    private val bodyString: String
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
