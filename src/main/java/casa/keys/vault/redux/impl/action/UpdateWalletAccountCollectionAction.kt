/*
 * Targets one wallet account collection; name and active are nullable, and active defaults to
 * null.
 */
package casa.keys.vault.redux.impl.action

data class UpdateWalletAccountCollectionAction(
		val walletAccountCollectionId: String,
		val name: String?,
		val active: Boolean? = null
) : VaultAuthenticatedAction()
