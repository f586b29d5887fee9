/*
 * Holds a response code and body string; invoke() wraps both in a Repository.NetworkError for the
 * failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal class NetworkErrorCallback(
        private val onFailure: (networkError: Repository.NetworkError) -> Unit,
        private val responseCode: Int,
        private val bodyString: String) {

    operator fun invoke() = onFailure(Repository.NetworkError(responseCode, bodyString))

}
