/*
 * Wraps a receive-button click as a no-argument function that forwards the captured controller,
 * context, account id and expiry flag to handleReceiveClick.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import androidx.navigation.NavController

/**
 * Values are fixed at construction, so a new instance is needed when they change.
 */
private class ReceiveClickAction(
    private val navController: NavController,
    private val context: Context,
    private val walletAccountId: String,
    private val isAccountExpired: Boolean
) : () -> Unit {
    override fun invoke() {
        handleReceiveClick(
            navController = navController,
            context = context,
            walletAccountId = walletAccountId,
            isAccountExpired = isAccountExpired
        )
    }
}
