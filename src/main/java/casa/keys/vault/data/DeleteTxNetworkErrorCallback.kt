/*
 * Suspend block that reports an HTTP failure by passing the response code and body, wrapped in
 * Repository.NetworkError, to the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import kotlinx.coroutines.CoroutineScope

class DeleteTxNetworkErrorCallback(
    private val onFailure: (Exception) -> Unit,
    private val responseCode: Int,
    private val bodyString: String
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        return onFailure(
            Repository.NetworkError(responseCode, bodyString)
        )
    }

}
