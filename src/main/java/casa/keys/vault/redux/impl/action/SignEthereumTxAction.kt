/*
 * VaultAuthenticatedAction data class carrying the id of an Ethereum transaction to sign.
 */
package casa.keys.vault.redux.impl.action

data class SignEthereumTxAction(val txId: String) : VaultAuthenticatedAction()
