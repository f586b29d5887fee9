/*
 * Passes an HTTP response code and body to the failure callback as Repository.NetworkError.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal fun notifyNetworkError(onFailure: (Exception) -> Unit, responseCode: Int, bodyString: String) {
  onFailure.invoke(Repository.NetworkError(responseCode, bodyString))
}
