/*
 * Wraps an HTTP response code and body text in a Repository.NetworkError and hands it to the
 * failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class ProductionRepositoryResendHWLinkEmailNetworkError(
    private val onFailure: (Repository.NetworkError) -> Unit,
    private val responseCode: Int,
    private val bodyString: String
) {
    suspend fun run() {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
