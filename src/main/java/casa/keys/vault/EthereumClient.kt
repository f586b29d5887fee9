/*
 * Suspending calls that each take a CasaTx and one of its transactions. The transfer and
 * owner-swap calls return a string, while the single-key call returns a web3j RawTransaction.
 */
package casa.keys.vault

import casa.keys.vault.model.CasaTx
import org.web3j.crypto.RawTransaction

interface EthereumClient {
  suspend fun getTransactionHashForTransfer(txToSignInfo: CasaTx, tx: CasaTx.Transaction): String
  suspend fun getTransactionHashForSingleKey(txToSignInfo: CasaTx, tx: CasaTx.Transaction): RawTransaction
  suspend fun getTransactionHashForSwapOwners(txToSignInfo: CasaTx, tx: CasaTx.Transaction): String
}
