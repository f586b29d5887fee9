/*
 * Shows the detail screen for one wallet account and refreshes it by pull-to-refresh. Each swipe
 * dispatches a force-ingest action whose finished state stops the spinner and reports any failure,
 * and it also dispatches a coins request. render delegates to the detail view. The id and views
 * are lazy, so each is resolved on first use.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.action.GetWalletAccountCoinsAction
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.inject
import casa.keys.vault.view.WalletAccountDetailView

class WalletAccountDetailActivity : ReduxBaseActivity() {

    /**
     * Read on first access; throws if the extra is missing or is not a String.
     */
    val walletAccountId by lazy {
        intent.extras?.get("wallet_account_id") as String
    }

    /**
     * Must be first touched after setContentView, otherwise findViewById finds no view and the
     * non-null type fails.
     */
    val walletAccountDetailView: WalletAccountDetailView by lazy {
        findViewById<WalletAccountDetailView>(R.id.vg_wallet_account_detail)
    }

    val refreshLayout: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.vg_swipe_refresh)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_account_detail)
        setStatusBarColor(R.color.black)
        inject()
        walletAccountDetailView.walletAccountId = walletAccountId
        refreshLayout.setOnRefreshListener {
            dispatchAndObserve(
                ForceIngestWalletAccountAction(walletAccountId)
            ) {
                // Only finished states stop the spinner; other states leave it running.
                when (it.state) {
                    is Action.State.Finished.Failure -> {
                        main {
                            refreshLayout.isRefreshing = false
                            // The safe cast passes null when the failure's cause is not an
                            // Exception.
                            commonErrorHandler((it.state as Action.State.Finished.Failure).e as? Exception)
                        }
                    }
                    is Action.State.Finished.Success -> {
                        refreshLayout.isRefreshing = false
                    }
                    else -> {}
                }
            }
            // Dispatched at once, without waiting for the ingest to finish.
            dispatcher.dispatch(GetWalletAccountCoinsAction(walletAccountId))
        }
    }

    override fun render() {
        walletAccountDetailView.render()
    }

    companion object : LoggerCompanion(WalletAccountDetailActivity::class) {

        /**
         * Builds the launch intent with the same extra key that walletAccountId reads.
         */
        fun intent(context: Context, walletAccountId: String): Intent {
            return AnkoInternals.createIntent(
                context,
                WalletAccountDetailActivity::class.java,
                arrayOf("wallet_account_id" to walletAccountId)
            )
        }
    }
}
