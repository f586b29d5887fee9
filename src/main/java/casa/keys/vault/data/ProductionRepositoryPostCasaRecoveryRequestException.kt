/*
 * Holds an already caught exception and passes it unchanged to the failure callback when invoked.
 */
package casa.keys.vault.data

import kotlinx.coroutines.CoroutineScope

class ProductionRepositoryPostCasaRecoveryRequestException(
  private val onFailure: (Exception) -> Unit,

  private val e: Exception,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onFailure(e)
  }

}
