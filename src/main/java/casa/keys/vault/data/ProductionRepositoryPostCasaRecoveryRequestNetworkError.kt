/*
 * Packs an HTTP response code and its body text into a Repository.NetworkError and hands it to the
 * failure callback.
 */
package casa.keys.vault.data

import casa.keys.vault.Repository
import kotlinx.coroutines.CoroutineScope

class ProductionRepositoryPostCasaRecoveryRequestNetworkError(
  private val onFailure: (Repository.NetworkError) -> Unit,

  private val responseCode: Int,
  private val bodyString: String,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onFailure(Repository.NetworkError(responseCode, bodyString))
  }

}
