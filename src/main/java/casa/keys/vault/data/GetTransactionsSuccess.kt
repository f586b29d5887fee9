/*
 * Casts a deserialized response to a transaction list for onSuccess.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

internal fun deliverTransactions(onSuccess: (List<CasaTx.Transaction>) -> Unit, respObj: Any?) =
    @Suppress("UNCHECKED_CAST")
    onSuccess(respObj as List<CasaTx.Transaction>)
