/*
 * Wraps a non-success HTTP response code and body text in Repository.NetworkError for the failure
 * callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

internal class DoAuthPostNetworkFailure(
  private val onFailure: (Exception) -> Unit,
  private val responseCode: Int,
  private val bodyString: String
) {
  fun run() {
    onFailure(Repository.NetworkError(responseCode, bodyString))
  }
}
