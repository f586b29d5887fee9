/*
 * Wraps a response code and body into Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

inline fun notifySigNetworkError(
    onFailure: (networkError: Repository.NetworkError) -> Any?,
    responseCode: Int,
    bodyString: String
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
