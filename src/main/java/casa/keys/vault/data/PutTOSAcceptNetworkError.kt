/*
 * Wraps a response code and body in Repository.NetworkError and hands it to onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

suspend fun putTOSAcceptNetworkError(onFailure: (Repository.NetworkError) -> Unit, responseCode: Int, bodyString: String) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
