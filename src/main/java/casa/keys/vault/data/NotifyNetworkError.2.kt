package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Passes the status code and nullable raw body to onFailure as one NetworkError.
 */
inline fun notifyNetworkError(onFailure: (Repository.NetworkError) -> Unit, responseCode: Int, bodyString: String?) = onFailure(
    Repository.NetworkError(responseCode, bodyString))
