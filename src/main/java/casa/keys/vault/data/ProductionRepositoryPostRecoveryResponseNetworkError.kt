/*
 * Wraps the response code and body in Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun productionRepositoryPostRecoveryResponseNetworkError(
    onFailure: (e: Throwable) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    onFailure(
        Repository.NetworkError(responseCode, bodyString)
    )
}
