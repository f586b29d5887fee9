/*
 * Adapts a success callback into a suspending block that casts the stored response to a
 * transaction signature and passes it on.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx
import kotlinx.coroutines.CoroutineScope

class PostSigRequestAuthPostSuccess(
  private val onSuccess: (response: CasaTx.Transaction.Signature) -> Unit,
  private val respObj: Any?
) :
  suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(p1: CoroutineScope) {onSuccess(respObj as CasaTx.Transaction.Signature)}
}
