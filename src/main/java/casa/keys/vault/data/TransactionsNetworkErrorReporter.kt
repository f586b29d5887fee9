/*
 * Wraps the response code and body text in Repository.NetworkError, then hands it to the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

private suspend fun transactionsNetworkErrorReporter(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String
) = onFailure(Repository.NetworkError(responseCode, bodyString))
