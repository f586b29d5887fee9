/*
 * Carries the id of one wallet account, typed as a VaultAuthenticatedAction.
 */
package casa.keys.vault.redux.impl.action

data class UpdateWalletAccountAction(val walletAccountId: String) : VaultAuthenticatedAction()
