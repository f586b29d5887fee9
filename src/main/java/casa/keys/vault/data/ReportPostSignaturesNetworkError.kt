/*
 * Wraps a response code and body, with null becoming empty, into Repository.NetworkError for the
 * failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun reportPostSignaturesNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String?,
) {
    onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty()))
}
