package casa.keys.vault.data

import casa.keys.vault.Repository

private fun reportNetworkError(onFailure: (Exception) -> Unit, responseCode: Int, responseBody: String) {
    // Wraps the status code and raw body so the failure handler can inspect both.
    onFailure.invoke(Repository.NetworkError(responseCode, responseBody))
}
