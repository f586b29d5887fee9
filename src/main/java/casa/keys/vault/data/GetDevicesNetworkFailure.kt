/*
 * Wraps an HTTP status code and response body in a Repository.NetworkError and hands it to the
 * failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

inline fun getDevicesNetworkFailure(
    crossinline onFailure: (Throwable) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
