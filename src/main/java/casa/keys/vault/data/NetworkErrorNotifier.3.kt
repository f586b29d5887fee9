package casa.keys.vault.data

import casa.keys.vault.Repository

class NetworkErrorNotifier(
  private val onFailure: (Exception) -> Unit,
  private val responseCode: Int,
  private val bodyString: String
) {
  /**
   * Wraps the HTTP status code and raw body in Repository.NetworkError before reporting.
   */
  fun invokeSuspend() {
    onFailure.invoke(Repository.NetworkError(responseCode, bodyString))
  }
}
