/*
 * Reports offline mode to the failure callback as an UnknownHostException, without sending any
 * request.
 */
package casa.keys.vault.data

import java.net.UnknownHostException
import kotlinx.coroutines.CoroutineScope

class ProductionRepositoryPostCasaRecoveryRequestOffline(
  private val onFailure: (Exception) -> Unit,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    onFailure(UnknownHostException("offline mode == true"))
  }

}
