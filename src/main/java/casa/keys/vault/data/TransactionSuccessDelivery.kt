/*
 * Holds a success callback and a response; invoke casts the response to CasaTx.Transaction and
 * delivers it.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

class TransactionSuccessDelivery(private val onSuccess: (CasaTx.Transaction) -> Unit, private val respObj: Any) {
  fun invoke() {
    onSuccess(respObj as CasaTx.Transaction)
  }
}
