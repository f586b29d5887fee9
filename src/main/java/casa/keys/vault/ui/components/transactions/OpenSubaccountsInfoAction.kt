/*
 * Click handler that builds an intent for the subaccounts info activity and starts it through the
 * main activity's horizStartActivity, passing along the wallet group id.
 */
package casa.keys.vault.ui.components.transactions

import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.SubaccountsInfoActivity
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel
import org.jetbrains.anko.intentFor

internal class OpenSubaccountsInfoAction(
    private val mainActivity: MainActivity,
    private val viewModel: VaultTransactionHistoryViewModel
) : () -> Unit {
    override fun invoke() {
        val intent = mainActivity.intentFor<SubaccountsInfoActivity>(
            "wallet_group_id" to (viewModel.walletGroup?.id ?: "")
        )
        mainActivity.horizStartActivity(intent)
    }
}
