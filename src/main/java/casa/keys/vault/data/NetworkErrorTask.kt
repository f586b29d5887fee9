/*
 * Wraps an HTTP status code and response body in a Repository.NetworkError and reports it to the
 * failure callback when run.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository

class NetworkErrorTask(
  private val onFailure: (e: Exception) -> Unit,
  private val responseCode: Int,
  private val bodyString: String
) {

  fun run() {
    onFailure(Repository.NetworkError(responseCode, bodyString))
  }
}
