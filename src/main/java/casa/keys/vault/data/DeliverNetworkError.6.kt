package casa.keys.vault.data

import casa.keys.vault.Repository

private fun deliverNetworkError(onFailure: (Exception) -> Unit, responseCode: Int, bodyString: String) {
    // Runs on the caller's thread, unlike parseAndDeliver; carries status code and raw body.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
