/*
 * Shows one wallet account's detail screen: balance, status dot, transfer and consolidation
 * banners, transaction list, and send and receive actions. The init block inflates the layout,
 * looks up the child views and wires listeners that do not depend on state. The public render()
 * then uses walletAccountId to resolve the related wallet group, device group and device group
 * state from the Redux app state, and hands them to the private render(), which updates every
 * widget. Nothing is drawn until walletAccountId is set. Pull-to-refresh runs a forced ingest on
 * an io thread and clears the spinner on the main thread.
 */
package casa.keys.vault.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.safeLet
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.adapter.buildRendererBuilder
import casa.keys.vault.adapter.buildTxCollection
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.WalletAccountCollection
import casa.keys.vault.model.WalletGroup
import casa.keys.vault.model.hasFinalBalance
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromWalletAccount
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.ui.EmptyAdapter
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.getColor
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.inflateChild
import com.pedrogomez.renderers.RVRendererAdapter
import org.jetbrains.anko.browse

class SubWalletAccountDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    companion object : LoggerCompanion(SubWalletAccountDetailView::class)

    /**
     * While this is null, render() draws nothing and pull-to-refresh only stops the spinner; the
     * more button passes it on even when null.
     */
    var walletAccountId: String? = null

    private val recyclerView: RecyclerView

    /**
     * The context is cast to ReduxBaseActivity while the view is being built, so creating this
     * view with any other Context throws ClassCastException.
     */
    val walletAccountDetailRouter = WalletAccountDetailRouter(this.context as ReduxBaseActivity)

    private val ivStatusDot: ImageView

    private val noTxView: ViewGroup

    private val vgEmpty: ViewGroup

    private val vgNotEmpty: ViewGroup

    internal val vgSwipeRefreshLayout: SwipeRefreshLayout

    private val moreBtn: Button

    private val vgTransferArchivedBalance: ViewGroup

    private val btnTransferArchivedBalance: Button

    private val vgConsolidateUtxos: ViewGroup
    private val btnConsolidateUtxos: Button

    private val btcFlipper: ViewFlipper

    init {
        // This must run before the findViewById calls below, because every child view comes from
        // this inflated layout.
        inflateChild(R.layout.custom_subaccount_wallet_detail)

        findViewById<View>(R.id.iv_nav_button).setOnClickListener {
            activity?.finish()
        }

        // This id comes from a different R class than the other views.
        recyclerView = findViewById(casa.keymaster.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getContext())

        ivStatusDot = findViewById(R.id.iv_dot)

        noTxView = findViewById(R.id.vg_no_tx)

        vgEmpty = findViewById(R.id.vg_empty)
        vgNotEmpty = findViewById(R.id.vg_not_empty_view)

        vgSwipeRefreshLayout = findViewById(R.id.vg_swipe_refresh)

        moreBtn = findViewById(R.id.btn_more)

        vgTransferArchivedBalance = findViewById(R.id.vg_transfer_archived_container)

        btnTransferArchivedBalance = findViewById(R.id.btn_archived_accounts)

        vgConsolidateUtxos = findViewById(R.id.vg_consolidate_utxos_container)
        btnConsolidateUtxos = findViewById(R.id.btn_consolidate_utxos)

        btcFlipper = findViewById(R.id.btc_flipper)

        vgSwipeRefreshLayout.setOnRefreshListener {
            // The id and activity are captured once, so the ingest targets the account shown when
            // the swipe began.
            val id = walletAccountId
            val activity = this.activity
            if (id != null && activity != null) {
                activity.io {
                    try {
                        // dispatchSync holds the io thread until the action is handled; any
                        // exception is logged, so the spinner is still cleared afterwards.
                        Dispatcher.instance?.dispatchSync(ForceIngestWalletAccountAction(id))
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }
                    // The activity is read again here because the view may have been detached
                    // while the ingest ran.
                    this@SubWalletAccountDetailView.activity?.main {
                        vgSwipeRefreshLayout.isRefreshing = false
                    }
                }
            } else {
                vgSwipeRefreshLayout.isRefreshing = false
            }
        }

        moreBtn.setOnClickListener {
            walletAccountDetailRouter.onSelectWalletAccountOptions(walletAccountId)
        }

        // Stays hidden until render() decides whether a transfer is needed.
        vgTransferArchivedBalance.visibility = View.GONE
        vgTransferArchivedBalance.setOnClickListener {
            walletAccountId?.let {
                walletAccountDetailRouter.transitionToArchivedKeysets(it)
            }
        }

        // The button forwards to the container's click listener, so both open the archived keysets
        // screen.
        btnTransferArchivedBalance.setOnClickListener { vgTransferArchivedBalance.performClick() }

        btnConsolidateUtxos.setOnClickListener {
            // Opens an external help article in the browser.
            activity?.browse("https://support.wallet.example/hc/en-us/articles/4405982348685")
        }
    }

    override fun render() {
        walletAccountId?.let { walletAccountId ->
            vgConsolidateUtxos.visibility = View.GONE
            try {
                // These ids link the account to its wallet group and device group; a null result
                // skips the whole update.
                val ids = appState?.walletAccountOneToManyIds(walletAccountId)
                ids?.let {
                    val collection = appState?.walletAccountCollectionFromWalletAccount(walletAccountId)
                    // The block gets non-null values for all four lookups, while the collection
                    // may still be null; a null collection means a primary account.
                    safeLet(
                            appState?.walletAccountFromId(ids.walletAccountId),
                            appState?.walletGroupFromId(ids.walletGroupId),
                            appState?.deviceGroupFromId(ids.deviceGroupId),
                            appState?.composite()?.keysetComposite?.deviceGroupState(ids.deviceGroupId)
                    ) { walletAccount, walletGroup, deviceGroup, deviceGroupState ->
                        render(appState!!, walletAccount, walletGroup, deviceGroup, deviceGroupState, collection)
                    }
                }
            } catch (e: Exception) {
                // A failed lookup is logged, and the widgets keep whatever the last successful
                // render set.
                logger.error(e.safeMessage, e)
            }
        }
    }

    private fun render(
        appState: CasaReduxState,
        walletAccount: WalletAccount,
        walletGroup: WalletGroup,
        deviceGroup: DeviceGroup,
        deviceGroupState: DeviceGroupState,
        walletAccountCollection: WalletAccountCollection?
    ) {
        ivStatusDot.visibility = View.INVISIBLE
        with(findViewById<TextView>(R.id.tv_keyset_name)) {
            // When there is no collection, the label falls back to the primary string.
            text = walletAccountCollection?.label ?: context.getString(R.string.primary_caps)
        }

        // The balance is read from the Dispatcher's current state, keyed by the view's
        // walletAccountId, not from the appState argument.
        val walletBalance =
            Dispatcher.instance?.appState?.walletBalances?.let { it[walletAccountId] }
        // A deactivated collection shows a fixed label and zero fiat; an active account with no
        // balance yet leaves both texts unchanged.
        if (walletAccountCollection?.active == false) {
            findViewById<TextView>(R.id.tv_btc_amt).text = context.getString(R.string.deactivated)
            findViewById<TextView>(R.id.tv_fiat_amt).text = "$0"
        } else if (walletBalance != null) {
            with(findViewById<TextView>(R.id.tv_btc_amt)) {
                text = Dispatcher.balanceComposite?.hideAwareBalanceDisplay(walletBalance.combinedBalance, walletGroup.deviceGroupId)
            }
            with(findViewById<TextView>(R.id.tv_fiat_amt)) {
                text = Dispatcher.currencyComposite?.displayBalance(walletBalance.combinedBalance, appState.appCoin)
            }
        }
        // INVISIBLE rather than GONE, so the button keeps its layout space when no options exist.
        moreBtn.visibility = if (Dispatcher.walletAccountComposite?.getWalletAccountOptions(walletAccount.id)?.anyOption == true) View.VISIBLE else View.INVISIBLE

        (walletAccountId?.let { Dispatcher.balanceComposite?.walletAccountBalanceState(it) })?.let {
            // The dot is tinted by balance state; when no state exists it is GONE, which overrides
            // the INVISIBLE set at the top.
            ivStatusDot.visibility = View.VISIBLE
            ivStatusDot.imageTint(it.getColor())
        } ?: run {
            ivStatusDot.visibility = View.GONE
        }

        // For an active account in a collection, the collection's transfer flag decides; for an
        // active primary account, the wallet group's flag decides; a null result counts as no. An
        // inactive account never shows the banner.
        vgTransferArchivedBalance.visibility = when {
            walletAccount.active && walletAccountCollection != null -> {
                when (Dispatcher.balanceComposite?.walletAccountCollectionNeedsTransfer(walletAccountCollection.id)) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }
            walletAccount.active -> {
                when (Dispatcher.balanceComposite?.primaryWalletGroupNeedsTransfer(walletGroup.id)) {
                    true -> View.VISIBLE
                    else -> View.GONE
                }
            }
            else -> View.GONE
        }

        // This reads the visibility just set above, so at most one of the transfer and
        // consolidation banners is shown.
        vgConsolidateUtxos.visibility = if (appState.composite()?.walletAccountComposite?.shouldShowConsolidateUtxoPrompt(walletAccount.id) == true && vgTransferArchivedBalance.visibility == View.GONE)
            View.VISIBLE
        else
            View.GONE

        // Missing map entries become empty lists, so the branch below always has lists to check.
        val transactions = appState.transactions[walletAccount.id] ?: listOf()
        val purchases = appState.composite()?.walletListComposite?.walletAccountPendingPurchases(walletAccount.id) ?: listOf()

        // True only when a balance exists and is not final; when there is no balance it is false.
        val pendingSync = walletBalance?.let {
            !it.hasFinalBalance
        } ?: false

        // Three outcomes: nothing to list shows the empty state; items with a non-final balance
        // show the list plus the pending notice; otherwise only the list is shown.
        if (transactions.isEmpty() && purchases.isEmpty()) {
            showEmpty()
        } else if (pendingSync) {
            showTxs(transactions, appState, walletAccount, deviceGroup.id, purchases)
            showHasTransactionsButNoSettledBalance()
        } else {
            showTxs(transactions, appState, walletAccount, deviceGroup.id, purchases)
        }

        with(findViewById<View>(R.id.btn_send)) {
            setOnClickListener {
                // A stub with a null txId counts as in progress; while one exists, send reopens it
                // instead of starting a new send.
                val firstInProgressTx =
                    transactions.firstOrNull { it -> it.txId == null }
                if (firstInProgressTx != null) {
                    walletAccountDetailRouter.onSelectInProgressTx(firstInProgressTx)
                } else {
                    walletAccountDetailRouter.onSelectSend(walletAccount.id)
                }
            }
        }

        // Access is removed when keyset access has expired or the collection is deactivated; both
        // receive buttons follow this flag.
        var hasAccessToKeysets = true
        if (deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeysetAccessExpired) {
            hasAccessToKeysets = false
        }

        if (walletAccountCollection?.active == false) {
            hasAccessToKeysets = false
        }

        with(findViewById<AppButton>(R.id.btn_deposit_bitcoin)) {
            isEnabled = hasAccessToKeysets
            setOnClickListener {
                walletAccountDetailRouter.onSelectReceive(walletAccount.id)
            }
            // For coins other than Bitcoin, the deposit button is relabelled as receive.
            if (appState.appCoin != Bitcoin) {
                text = context.getString(R.string.receive_titlecase)
            }
        }

        with(findViewById<View>(R.id.btn_receive)) {
            isEnabled = hasAccessToKeysets
            setOnClickListener {
                walletAccountDetailRouter.onSelectReceive(walletAccount.id)
            }
        }
    }

    private fun showTxs(
        transactions: List<CasaTx.TxStub>,
        appState: CasaReduxState,
        walletAccount: WalletAccount,
        deviceGroupId: String,
        purchases: List<BuyBitcoinTx>
    ) {
        vgEmpty.visibility = View.GONE
        vgNotEmpty.visibility = View.VISIBLE
        // The list merges the account's transaction stubs with pending purchases.
        val newCollection = buildTxCollection(
            walletAccount,
            transactions,
            purchases
        )
        // A new adapter is built on every render, replacing the previous one.
        recyclerView.adapter = object : RVRendererAdapter<Any>(
            buildRendererBuilder(
                appState.appCoin,
                deviceGroupId,
                walletAccountDetailRouter,
                walletAccount
            ),
            newCollection
        ) {
            // Item id is the product of the character codes of the transaction id or string
            override fun getItemId(position: Int): Long {
                // Multiplication on Long wraps on overflow, and reordered characters give the same
                // id, e.g. "ab" and "ba" both give 97 × 98 = 9506. An empty string makes reduce
                // throw. Items that are neither stubs nor strings get 0.
                val item = this.collection.get(position)
                return when (item) {
                    is CasaTx.TxStub -> {
                        item.id.map { it.toLong() }.reduce { acc: Long, i: Long ->
                            acc * i
                        }
                    }
                    is String -> {
                        item.map { it.toLong() }.reduce { acc: Long, i: Long ->
                            acc * i
                        }
                    }
                    else -> 0
                }
            }
        }
    }

    private fun showEmpty() {
        // Shows the no-transaction message and sets EmptyAdapter, dropping any earlier transaction
        // adapter.
        vgEmpty.visibility = View.VISIBLE
        vgNotEmpty.visibility = View.GONE
        noTxView.visibility = View.VISIBLE
        recyclerView.adapter = EmptyAdapter
    }

    private fun showHasTransactionsButNoSettledBalance() {
        // Used together with showTxs: the list stays visible while the empty group reappears
        // without the no-transaction message, so both groups are on screen.
        vgEmpty.visibility = View.VISIBLE
        noTxView.visibility = View.GONE
    }
}
