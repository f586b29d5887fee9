package casa.keys.vault.data

import casa.keys.vault.Repository

internal suspend fun ReportNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String
) {
    // The status code and raw body travel together in one exception.
    val exception = Repository.NetworkError(responseCode, bodyString)
    onFailure(exception)
}
