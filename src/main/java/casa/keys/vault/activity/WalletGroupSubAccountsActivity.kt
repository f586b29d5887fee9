/*
 * Shows the sub-account summary for a single wallet group whose id arrives as the
 * "wallet_group_id" extra written by the companion's intent(). onCreate inflates the layout,
 * colours the status bar and turns on the summary view's close icon. Each render() then looks the
 * wallet group's device group up in the current app state and hands its id to the summary view, so
 * the view follows state changes.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.util.appState
import casa.keys.vault.view.WalletGroupSubAccountSummaryView
import org.jetbrains.anko.intentFor

class WalletGroupSubAccountsActivity : ReduxBaseActivity() {
    companion object : LoggerCompanion(WalletGroupSubAccountsActivity::class) {
        fun intent(context: Context, walletGroupId: String) = context.intentFor<WalletGroupSubAccountsActivity>(
            "wallet_group_id" to walletGroupId
        )
    }

    /**
     * Read on first use. The cast throws if the activity was started without this extra, so launch
     * it through intent().
     */
    private val walletGroupId: String by lazy { intent.extras?.get("wallet_group_id") as String }
    private val walletGroupSubAccountSummaryView: WalletGroupSubAccountSummaryView by lazy { findViewById<WalletGroupSubAccountSummaryView>(R.id.vg_wallet_group_subaccount_summary) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_group_sub_accounts)
        setStatusBarColor(R.color.black)
        walletGroupSubAccountSummaryView.showCloseIcon()
    }

    override fun render() {
        // Null when there is no app state or no device group matches the wallet group, and the
        // view receives that null.
        walletGroupSubAccountSummaryView.deviceGroupId = appState?.deviceGroupForWalletGroupId(walletGroupId)?.id
    }
}
