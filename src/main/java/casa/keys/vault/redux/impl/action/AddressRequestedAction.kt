/*
 * Authenticated action carrying a wallet account id and a redirect URI.
 */
package casa.keys.vault.redux.impl.action

data class AddressRequestedAction(val walletAccountId: String, val redirectUri: String) : VaultAuthenticatedAction()
