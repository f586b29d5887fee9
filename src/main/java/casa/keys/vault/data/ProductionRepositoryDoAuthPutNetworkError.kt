/*
 * Wraps an HTTP response code and body in Repository.NetworkError and hands it to the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun productionRepositoryDoAuthPutNetworkError(
        onFailure: (Exception) -> Unit,
        responseCode: Int,
        bodyString: String
    ) {
        onFailure(
            Repository.NetworkError(
                responseCode,
                bodyString
            )
        )
    }
