/*
 * Bundles one wallet account with its owning group and device group, plus its sub-account
 * collection when it has one.
 */
package casa.keys.vault.redux.impl.composite

import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup

/**
 * A null collection marks the primary account.
 */
data class WalletAccountOneToMany(
        val walletAccount: WalletAccount,
        val walletGroup: WalletGroup,
        val deviceGroup: DeviceGroup,
        val walletAccountCollection: WalletAccountCollection? = null
)
