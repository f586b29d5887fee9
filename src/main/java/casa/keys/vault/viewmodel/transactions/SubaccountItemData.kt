/*
 * Immutable row data for one sub-account: display strings, balance state and flags. Only title,
 * amounts, state and id have no default; the flags default to true, except isTeamSigning and
 * hasBottomSheetItems.
 */
package casa.keys.vault.viewmodel.transactions

import casa.keys.vault.redux.impl.composite.BalanceComposite
import casa.keys.vault.redux.impl.composite.WalletAccountOneToManyIds

data class SubaccountItemData(
    val title: String?,
    val btcAmt: String,
    val fiatAmt: String,
    val state: BalanceComposite.BalanceState?,
    val id: String,
    val ids: WalletAccountOneToManyIds? = null,
    val canEditName: Boolean = true,
    val hasArchivedKeysets: Boolean = true,
    val canAddSubAccount: Boolean = true,
    val subAccountIsActive: Boolean = true,
    val canToggleSubAccountActive: Boolean = true,
    val isTeamSigning: Boolean = false,
    val hasBottomSheetItems: Boolean = false,
)
