package casa.keys.vault.data

import casa.keys.vault.Repository

private inline fun reportNetworkError(
    crossinline onFailure: (Throwable?) -> Unit,
    code: Int,
    body: String
) {
    // Runs onFailure on the caller's thread, carrying the status code and body.
    onFailure(Repository.NetworkError(code, body))
}
