package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Packs the response code and raw body into one exception for onFailure.
 */
inline fun deliverNetworkError(
    onFailure: (e: Exception) -> Unit, responseCode: Int, bodyString: String
) { onFailure(Repository.NetworkError(responseCode, bodyString)) }
