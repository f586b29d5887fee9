/*
 * Casts the untyped response to a Transaction and passes it to onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

fun getTransactionOnSuccess(onSuccess: (CasaTx.Transaction) -> Unit, respObj: Any?) {
    onSuccess(respObj as CasaTx.Transaction)
}
