package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * The status code and body, which may be null, travel inside Repository.NetworkError.
 */
fun reportNetworkError(onFailure: (Exception) -> Unit, responseCode: Int, bodyString: String?) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
