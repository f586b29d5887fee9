/*
 * Bundles a wallet account's id with its wallet group, device group and optional collection ids.
 */
package casa.keys.vault.redux.impl.composite

data class WalletAccountOneToManyIds(
    val walletAccountId: String,
    val walletGroupId: String,
    val deviceGroupId: String,
    val walletAccountCollectionId: String? = null
)
