package casa.keys.vault.data

import casa.keys.vault.Repository

/**
 * Hands the response code and raw body to onFailure as a single NetworkError.
 */
internal fun deliverNetworkError(onFailure: (Throwable) -> Unit, responseCode: Int, bodyString: String) {
  onFailure(Repository.NetworkError(responseCode, bodyString))
}
