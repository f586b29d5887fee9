/*
 * Wraps a response code and body string in Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

private suspend fun networkErrorBlock(
    onFailure: (error: Throwable) -> Unit,
    responseCode: Int,
    bodyString: String,
) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
