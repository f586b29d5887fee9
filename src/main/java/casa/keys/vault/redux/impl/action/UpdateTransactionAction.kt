package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

/**
 *
 * Updates a transaction.
 *
 */
data class UpdateTransactionAction(
  val transactionId: String, var txStub: CasaTx.TxStub? = null, var tx: CasaTx.Transaction? = null
) : VaultAuthenticatedAction()
