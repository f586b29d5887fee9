/*
 * Pairs a wallet group id with a label string in one immutable VaultAuthenticatedAction.
 */
package casa.keys.vault.redux.impl.action

data class CreateSubAccountAction(
    val walletGroupId: String,
    val label: String
): VaultAuthenticatedAction()
