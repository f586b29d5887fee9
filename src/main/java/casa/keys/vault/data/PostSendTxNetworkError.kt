/*
 * Wraps a response code and body in NetworkError and passes it to onFailure.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun HttpClient.postSendTxNetworkError(responseCode: Int, bodyString: String, onFailure: (Repository.NetworkError) -> Unit ){
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
