/*
 * Wraps the response code and body in a Repository.NetworkError and passes it to the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun notifyRecoveryNetworkError(
    onFailure: (Repository.NetworkError) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
