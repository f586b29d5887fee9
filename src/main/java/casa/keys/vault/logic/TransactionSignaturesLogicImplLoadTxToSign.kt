/*
 * Fetches, through the repository, the transaction with the given id for signing.
 */
package casa.keys.vault.logic

import casa.keys.vault.getTxToSign
import casa.keys.vault.model.CasaTx

internal suspend fun TransactionSignaturesLogicImpl.loadTxToSign(txId: String): CasaTx {
    return repository.getTxToSign(txId)
}
