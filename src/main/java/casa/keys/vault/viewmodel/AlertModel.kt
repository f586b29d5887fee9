/*
 * Holds the string resource ids for an alert's title, optional message and up to two buttons, each
 * button with its own click callback.
 */
package casa.keys.vault.viewmodel

import casa.keys.vault.R

data class AlertModel constructor(
    val title: Int,
    val message: Int? = null,
    val primaryButtonText: Int = R.string.dismiss,
    val primaryButtonAction: () -> Unit = {},
    val secondaryButtonText: Int? = null,
    val secondaryButtonAction: () -> Unit = {},
)
