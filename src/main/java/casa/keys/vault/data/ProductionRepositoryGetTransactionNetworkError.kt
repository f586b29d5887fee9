/*
 * Wraps a status code and response body into a Repository.NetworkError for the failure callback,
 * with a null body becoming an empty string.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun HttpClient.reportNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int, bodyString: String?
) {
    onFailure(
        Repository.NetworkError(
            responseCode,
            bodyString.orEmpty()
        )
    )
}
