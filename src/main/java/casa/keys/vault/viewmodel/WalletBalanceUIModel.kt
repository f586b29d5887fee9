/*
 * Holds one coin's formatted coin and fiat balances for display, plus optional color and
 * hidden-assets resource.
 */
package casa.keys.vault.viewmodel

import androidx.compose.ui.graphics.Color

data class WalletBalanceUIModel(
    val assetsHidden: Boolean,
    val coinBalance: String,
    val fiatBalance: String,
    val hiddenAssetsRes: Int,
    val balanceStateColor: Color? = null,
    val hasNonZeroBalance: Boolean = true,
)
