/*
 * Casts the response object to CasaTx for onSuccess, throwing on any other type.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

fun productionRepositoryGetTxToSignOnSuccess(
    onSuccess: (tx: CasaTx) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as CasaTx)
}
