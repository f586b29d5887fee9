/*
 * Invoking wraps the stored response code and body in Repository.NetworkError for the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class NetworkErrorNotifier(
    private val onFailure: (Exception) -> Unit,
    private val responseCode: Int,
    private val bodyString: String) {
    suspend operator fun invoke() {
        onFailure(Repository.NetworkError(responseCode, bodyString))
    }
}
