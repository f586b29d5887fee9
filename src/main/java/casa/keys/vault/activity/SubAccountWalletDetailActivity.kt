/*
 * Shows the detail screen for one sub-wallet account, whose id arrives in the intent extra
 * "wallet_account_id" that the companion's intent() sets. onCreate passes the id to the detail
 * view and renders it once. If the app state has no account for that id yet, it dispatches an
 * update action and holds a progress dialog until that action is done; otherwise it dispatches a
 * force-ingest action. The account's coins are requested in either case. The render override is
 * empty.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.util.Observer
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.GetWalletAccountCoinsAction
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.view.SubWalletAccountDetailView

class SubAccountWalletDetailActivity : ReduxBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_account_wallet_detail)
        setStatusBarColor(R.color.black)
        inject()
        // Callers must supply this extra, as intent() does; a missing or non-String value makes
        // the cast throw.
        val walletAccountId = intent.extras?.get("wallet_account_id") as String
        val walletAccountDetailView =
            findViewById<SubWalletAccountDetailView>(R.id.vg_sub_wallet_account_detail)
        walletAccountDetailView.walletAccountId = walletAccountId
        walletAccountDetailView.render()

        // The account is not in state yet, so it is fetched behind a progress dialog; a known
        // account is only re-ingested.
        if (appState?.walletAccountFromId(walletAccountId) == null) {
            val action = UpdateWalletAccountAction(walletAccountId)
            val progress = showProgress(this, getString(R.string.updating_ellipse))
            // Keep the progress dialog up until the update action is done
            lateinit var observer: Observer
            observer = Observer { _, _ ->
                if (action.isDone) {
                    main {
                        action.deleteObserver(observer)
                        progress.dismiss()
                    }
                }
            }
            // Registered before dispatch so completion cannot be signalled before anyone is
            // listening.
            action.addObserver(observer)
            dispatcher.dispatch(action)
        } else {
            // Goes through Dispatcher.instance, so nothing is dispatched when that instance is
            // null.
            Dispatcher.instance?.dispatch(
                ForceIngestWalletAccountAction(walletAccountId)
            )
        }
        // Runs after either branch, so coins are requested for every opened account.
        dispatcher.dispatch(GetWalletAccountCoinsAction(walletAccountId))
    }

    override fun render() {
    }
    companion object : LoggerCompanion(SubAccountWalletDetailActivity::class) {

        fun intent(context: Context, walletAccountId: String): Intent {
            return AnkoInternals.createIntent(
                context,
                SubAccountWalletDetailActivity::class.java,
                arrayOf("wallet_account_id" to walletAccountId)
            )
        }
    }
}
