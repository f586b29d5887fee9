package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

/**
 *
 * Signals the system to update the memo of a transaction.
 *
 */
class UpdateTransactionMemoAction(
  val txId: String, val memo: String, var updatedTx: CasaTx.TxStub? = null
) : VaultAuthenticatedAction()
