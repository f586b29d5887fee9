/*
 * Reports a locked device to the failure callback as an UnknownHostException, the same exception
 * type the offline case uses.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class ProductionRepositoryPostCasaRecoveryRequestLocked(
  private val onFailure: (Exception) -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onFailure(UnknownHostException("device is locked"))
  }

}
