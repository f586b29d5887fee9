/*
 * Bundles what one device-group card shows: resource ids for the title, icon, status and
 * call-to-action text, plus a balance, visibility flags and the group's state. The defaults
 * describe a healthy vault with the status and call-to-action hidden.
 */
package casa.keys.vault.viewmodel

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import casa.keys.vault.R
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.redux.impl.composite.DeviceGroupState

/**
 * balance, numKeysForStatus and deviceGroupState have no defaults, so every caller must supply
 * them.
 */
data class DeviceGroupUIModel(
    @StringRes
    val titleRes: Int = R.string.vault_keyset_container_btc_vault_title,

    @DrawableRes
    val iconRes: Int = R.drawable.vault_icon,

    val balance: WalletBalanceUIModel,

    val shouldShowStatus: Boolean = false,

    val numKeysForStatus: Int,

    @StringRes
    val statusText: Int = R.string.vault_keyset_container_status_healthy,

    val shouldShowCTA: Boolean = false,

    val showCTAChevron: Boolean = false,

    @StringRes
    val ctaText: Int = R.string.ok_caps,

    val needsHealthCheck: Boolean = false,

    val deviceGroupState: DeviceGroupState,

    val teamVaultName: String? = null,

    val isTeamSigning: Boolean = false,

    val walletGroup: WalletGroup? = null,

    val isScanSendReceiveEnabled: Boolean = true,

    val isTransferToVaultState: Boolean = false,
)
