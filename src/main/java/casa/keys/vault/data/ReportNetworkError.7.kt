package casa.keys.vault.data

import casa.keys.vault.Repository

inline fun HttpClient.reportNetworkError(
    responseCode: Int,
    bodyString: String,
    crossinline onFailure: (Repository.NetworkError) -> Unit
) {
    // Calls onFailure immediately on the caller's thread, not on the main dispatcher.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
