package casa.keys.vault.data

import casa.keys.vault.Repository

fun HttpClient.notifyNetworkError(
    onFailure: (Repository.NetworkError) -> Unit,
    responseCode: Int,
    bodyString : String
) {
    // Runs onFailure on the current thread, passing status code and raw body.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
