package casa.keys.vault.data

import casa.keys.vault.Repository

private fun HttpClient.reportNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String?
) {
    // Response code and possibly null body go into one NetworkError.
    val networkError = Repository.NetworkError(responseCode, bodyString)
    onFailure(networkError)
}
