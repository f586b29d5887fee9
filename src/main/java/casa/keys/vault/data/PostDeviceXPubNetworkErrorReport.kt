/*
 * A suspend block that builds a Repository.NetworkError from the stored response code and body
 * text, then passes it to the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

import kotlinx.coroutines.CoroutineScope

class PostDeviceXPubNetworkErrorReport(
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val responseCode: Int,
    private val bodyString: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        onFailure(Repository.NetworkError(responseCode, bodyString))
        return Unit
    }
}
