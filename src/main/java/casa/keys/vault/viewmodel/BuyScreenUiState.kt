/*
 * Holds an immutable snapshot of the buy screen's flags, which the view model replaces with copies
 * so each change is a new value.
 */
package casa.keys.vault.viewmodel

import casa.keys.vault.redux.impl.composite.ACHStatusDigest
import casa.keys.vault.redux.impl.composite.BuyBitcoinLimitType

/**
 * With the defaults, buying shows as enabled and nothing else is flagged.
 */
data class BuyScreenUiState(
    val isAchStatusVisible: Boolean = false,
    val achStatusDigest: ACHStatusDigest? = null,
    val isAchIconVisible: Boolean = false,
    val isNotificationBadgeVisible: Boolean = false,
    val isBuyBitcoinEnabled: Boolean = true,
    val overLimit: BuyBitcoinLimitType? = null,
    val isOkWalletGroupsEmpty: Boolean = false,
    val isWyreAccNull: Boolean = false,
    val isWyreAccStatusNotApproved: Boolean = false,
    val isRefreshing: Boolean = false
)
