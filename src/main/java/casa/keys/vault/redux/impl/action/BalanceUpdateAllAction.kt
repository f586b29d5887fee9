/*
 * Asks for a balance refresh of every wallet group held in the state.
 */
package casa.keys.vault.redux.impl.action

class BalanceUpdateAllAction : VaultAuthenticatedAction()
