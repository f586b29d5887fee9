/*
 * When invoked, casts the held response to a signature list and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

class DeliverSignatures(val onSuccess: (List<CasaTx.Transaction.Signature>) -> Unit, val respObj: Any?) {
  @Suppress("unchecked_cast")
  operator fun invoke() {
    onSuccess(respObj as List<CasaTx.Transaction.Signature>)
  }
}
