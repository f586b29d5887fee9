package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Passes the HTTP status code and raw body together as Repository.NetworkError.
 */
fun reportNetworkError(onFailure: (Exception) -> Unit, responseCode: Int, bodyString: String) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
