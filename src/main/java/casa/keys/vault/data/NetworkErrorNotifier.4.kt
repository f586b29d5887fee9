package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Hands onFailure a Repository.NetworkError holding the status code and body string.
 */
private fun notifyNetworkError(
    code: Int, bodyString: String, onFailure: (Any?) -> Unit
) = onFailure(Repository.NetworkError(code, bodyString))
