/*
 * Casts the response to CasaTx.Transaction.Signature and passes it to onSuccess; null or any other
 * type makes the cast throw.
 */
package casa.keys.vault.data

import casa.keys.vault.model.CasaTx

internal suspend fun ProductionRepository.postCasaRecoveryRequestSuccess(
    onSuccess: (CasaTx.Transaction.Signature) -> Unit,
    respObj: Any?
) {
    onSuccess(respObj as CasaTx.Transaction.Signature)
}
