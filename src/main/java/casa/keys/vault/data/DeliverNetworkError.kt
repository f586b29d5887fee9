/*
 * Wraps the status code and body text in a Repository.NetworkError for the failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

fun deliverNetworkError(onFailure: (Repository.NetworkError) -> Unit, responseCode: Int, bodyString: String){
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
