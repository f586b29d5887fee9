package casa.keys.vault.data

import casa.keys.vault.Repository

@Suppress("NOTHING_TO_INLINE")
private suspend inline fun reportNetworkError(
    onFailure: (Throwable) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    // Wraps the HTTP status and raw body so callers can inspect both.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
