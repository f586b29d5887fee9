/*
 * Shows the detail view for one archived wallet account, whose id arrives as an intent extra. When
 * that id is not among the active wallet accounts in app state, it dispatches an update action and
 * shows a progress dialog meanwhile. An observer on the action waits for isDone, then detaches
 * itself and dismisses the dialog. render is left empty because the view is rendered once, in
 * onCreate.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.UpdateWalletAccountAction
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.view.ArchivedWalletAccountDetailView
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Observer

class ArchivedWalletAccountDetailActivity : ReduxBaseActivity() {

    override fun render() {
        // not needed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_wallet_account_detail_view)
        setStatusBarColor(R.color.black)
        inject()

        // The extra must be present, since a missing value makes the cast to non-null String
        // throw; start this screen through intent() so the key matches.
        val walletAccountId: String = intent.extras?.get("wallet_account_id") as String
        val archivedAccountView = find<ArchivedWalletAccountDetailView>(R.id.vg_archived_account)
        archivedAccountView.walletAccountId = walletAccountId
        archivedAccountView.render()

        // A null app state or an empty account list both give false, so the update is requested in
        // either case.
        var walletAccount = appState?.walletAccounts?.any { it.id == walletAccountId } ?: false
        if (!walletAccount) {
            // The account isn't among the active wallet accounts, so request an update for it.
            val action = UpdateWalletAccountAction(walletAccountId)
            val dialog = showProgress(this, getString(R.string.updating_ellipse))

            // lateinit lets the lambda refer to its own observer, so it can remove itself once the
            // action is done.
            lateinit var observer: Observer
            observer = Observer { _, _ ->
                if (action.isDone) {
                    // Notifications that arrive before isDone are ignored. Removal and dismissal
                    // happen once, inside main.
                    main {
                        action.deleteObserver(observer)
                        dialog.dismiss()
                    }
                }
            }
            // Registered before dispatch so that a notification raised during dispatch is not
            // lost.
            action.addObserver(observer)
            dispatcher.dispatch(action)
        }
    }

    companion object : LoggerCompanion(ArchivedWalletAccountDetailActivity::class) {
        fun intent(context: Context, walletAccountId: String): Intent {
            return AnkoInternals.createIntent(context, ArchivedWalletAccountDetailActivity::class.java, arrayOf("wallet_account_id" to walletAccountId))
        }
    }
}
