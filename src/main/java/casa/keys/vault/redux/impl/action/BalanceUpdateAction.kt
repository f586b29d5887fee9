/*
 * Asks for balance refreshes of the listed wallet account and group ids; either list may be null.
 */
package casa.keys.vault.redux.impl.action

class BalanceUpdateAction(
    val walletAccountIds: List<String>? = null,
    val walletGroupIds: List<String>? = null
) : VaultAuthenticatedAction()
