/*
 * Action with no fields that extends VaultAuthenticatedAction rather than Action directly.
 */
package casa.keys.vault.redux.impl.action

class BuyBitcoinTxHistoryRefreshAction : VaultAuthenticatedAction()
