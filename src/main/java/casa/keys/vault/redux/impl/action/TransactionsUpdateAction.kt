/*
 * Data action pairing a wallet account id with a list of that account's transaction stubs.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

data class TransactionsUpdateAction(val walletAccountId: String, val txs: List<CasaTx.TxStub>) :
  VaultAuthenticatedAction()
