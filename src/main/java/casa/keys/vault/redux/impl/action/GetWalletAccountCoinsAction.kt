/*
 * Authenticated action for one wallet account's coins, keyed by its id.
 */
package casa.keys.vault.redux.impl.action

internal data class GetWalletAccountCoinsAction(val walletAccountId: String) : VaultAuthenticatedAction()
