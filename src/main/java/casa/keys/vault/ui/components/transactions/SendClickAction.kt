/*
 * Send-button click handler that captures the navigation controller, context, account id,
 * in-progress transaction item and its click listener, and on each invoke passes them all,
 * unchanged, to handleSendClick.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import androidx.navigation.NavController
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.composite.TransactionComposite

private class SendClickAction(
    private val navController: NavController,
    private val context: Context,
    private val walletAccountId: String,
    private val inProgressTx: TransactionComposite.TransactionItemData,
    private val inProgressTxClickListener: (CasaTx.TxStub, (String, String, Int, String, String) -> Unit) -> Unit
) : () -> Unit {
    override fun invoke() {
        handleSendClick(
            navController = navController,
            context = context,
            walletAccountId = walletAccountId,
            inProgressTx = inProgressTx,
            inProgressTxClickListener = inProgressTxClickListener
        )
    }
}
