/*
 * Wraps the HTTP status code and body in Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun reportFeeRateNetworkError(
    onFailure: (error: Exception) -> Unit,
    responseCode: Int,
    bodyString: String,
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
