/*
 * An authenticated action that holds a transaction stub rather than a full transaction.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.CasaTx

data class DeleteTransactionAction(val transaction: CasaTx.TxStub) : VaultAuthenticatedAction()
