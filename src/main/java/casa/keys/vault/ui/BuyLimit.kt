/*
 * One limit row: the window in hours, used as the lookup key, its label string and the fixed cap.
 */
package casa.keys.vault.ui

import androidx.annotation.StringRes

internal data class BuyLimit(
    val numHours: Int,
    @StringRes val stringRes: Int,
    val limit: Long
)
