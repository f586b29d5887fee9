package casa.keys.vault.data

import casa.keys.vault.Repository

internal suspend fun notifyNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    // Calls onFailure directly on the caller's dispatcher, not switched to Main.
    onFailure(Repository.NetworkError(responseCode, bodyString))
}
