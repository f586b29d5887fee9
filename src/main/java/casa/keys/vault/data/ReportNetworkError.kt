package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Passes the HTTP response code and body to the caller as a network error.
 */
private fun reportNetworkError(onFailure: (Repository.NetworkError) -> Unit, responseCode: Int, bodyString: String) {
    // Runs on the caller's thread and passes the body unparsed, with the status code.
    onFailure.invoke(Repository.NetworkError(responseCode, bodyString))
}
