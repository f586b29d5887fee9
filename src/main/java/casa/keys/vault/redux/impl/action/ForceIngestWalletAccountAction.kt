/*
 * Authenticated action to ingest one wallet account, with a mutable foundNewTx flag.
 */
package casa.keys.vault.redux.impl.action

internal data class ForceIngestWalletAccountAction(
    val walletAccountId: String,
    val currentAddressOnly: Boolean = false,
    var foundNewTx: Boolean = false,
) : VaultAuthenticatedAction()
