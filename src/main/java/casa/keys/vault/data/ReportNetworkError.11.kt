package casa.keys.vault.data

import casa.keys.vault.Repository

fun reportNetworkError(
    onFailure: (Exception) -> Unit,
    responseCode: Int,
    bodyString: String?
) {
    // bodyString may be null; it travels unchanged with the response code.
    val exception = Repository.NetworkError(responseCode, bodyString)
    onFailure(exception)
}
