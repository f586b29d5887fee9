/*
 * Wraps a receive-button click as a no-argument function with the same fields as
 * ReceiveClickAction, forwarding them unchanged to handleReceiveClick.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import androidx.navigation.NavController

/**
 * Nothing is recomputed on invoke; each call passes the constructor values.
 */
private class ReceiveClickAction2(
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
