/*
 * Authenticated data class keyed by a signature id rather than a transaction id.
 */
package casa.keys.vault.redux.impl.action

data class ResendHWSigEmailWithSigIdAction(val sigId: String) : VaultAuthenticatedAction() {
}
