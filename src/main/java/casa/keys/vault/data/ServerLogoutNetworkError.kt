/*
 * Sends the response code and body as Repository.NetworkError; a null body becomes empty.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun reportNetworkError(onFailure: (Any) -> Unit, responseCode: Int, bodyString: String?) { onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty())) }
