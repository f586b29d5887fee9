package casa.keys.vault.data

import casa.keys.vault.Repository

private fun reportNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    // Called on the caller's thread, with no switch to the main dispatcher.
    onFailure(
        Repository.NetworkError(
            responseCode,
            bodyString
        )
    )
}
