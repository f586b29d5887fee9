/*
 * Wraps an HTTP status code and body in Repository.NetworkError, turning a null body into an empty
 * string.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun PostKeyManagerCanSignTxNetworkErrorHandler(responseCode: Int, bodyString: String?, onFailure: (Exception) -> Unit) =
    onFailure(Repository.NetworkError(responseCode, bodyString.orEmpty()))
