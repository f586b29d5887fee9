/*
 * Carries one transaction id string as an immutable data-class action.
 */
package casa.keys.vault.redux.impl.action

data class BroadcastTxAction(
    val txId: String
) : VaultAuthenticatedAction()
