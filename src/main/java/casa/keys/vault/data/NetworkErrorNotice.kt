/*
 * Reports an HTTP error code and body to the failure callback as Repository.NetworkError.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun notifyNetworkError(onFailure: (Throwable) -> Unit, responseCode: Int, bodyString: String) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
