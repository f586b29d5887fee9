/*
 * Custom frame layout that shows one wallet account: its keyset name and icon, balances, status
 * dot, transaction list, and the send, receive, deposit and archived-account actions. Setting
 * walletAccountId triggers render. Render reads the redux app state and the Dispatcher composites,
 * decides which containers and buttons to show, and installs either an empty adapter or a renderer
 * adapter over the account's transactions and pending purchases. Pulling the list past its top
 * sets isRefreshing and runs onRefresh, which dispatches a forced ingest of the account;
 * doneRefreshing clears the flag when that action finishes. Button clicks go through a router
 * built from the hosting activity.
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

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.activity.ArchivedWalletAccountsActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.adapter.buildRendererBuilder
import casa.keys.vault.adapter.buildTxCollection
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.CasaTx
import casa.keys.vault.model.WalletAccount
import casa.keys.vault.model.hasFinalBalance
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.composite.WalletAccountComposite
import casa.keys.vault.redux.impl.composite.walletAccountCollectionFromWalletAccount
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.router.WalletAccountDetailRouter
import casa.keys.vault.ui.EmptyAdapter
import casa.keys.vault.ui.deviceGroupLabelToGenericIcon
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.imageTint
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.getColor
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.subAccountComposite
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.initHideAssetsClickListener
import casa.keys.vault.util.inflateChild
import casa.keys.vault.util.renderHideAssetsButton

import com.pedrogomez.renderers.RVRendererAdapter

import org.jetbrains.anko.browse

class WalletAccountDetailView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ReduxFrameLayout(context, attrs, defStyleAttr) {

    /**
     * Layout attribute read in init that picks the nav button behaviour; render also reads it to
     * hide the add-subaccount button when it is 1.
     */
    var closeType = 0

    /**
     * Guard that lets a pull past the top start only one refresh until doneRefreshing resets it.
     */
    var isRefreshing: Boolean = false

    /**
     * Assigning a non-null id renders immediately. Assigning null does not re-render, so the last
     * rendered account stays on screen.
     */
    var walletAccountId: String? = null
        set(value) {
            field = value

            //kick off render
            if (value != null) {
                render()
            }
        }

    /**
     * The host context must be a ReduxBaseActivity; otherwise this cast throws ClassCastException
     * during construction.
     */
    val walletAccountDetailRouter = WalletAccountDetailRouter(context as ReduxBaseActivity)

    val recyclerView: RecyclerView

    val emptyView: ViewGroup
    val noTxView: ViewGroup
    val notEmptyView: ViewGroup
    val ivNavButton: ImageView
    val ivStatusDot: ImageView
    val vgArchivedAccounts: ViewGroup
    val vgConsolidateUtxos: ViewGroup
    val btnArchivedAccounts: Button
    val btnConsolidateUtxos: Button
    val btnAddSubaccount: ImageView

    val btnSend: Button

    private val btcFlipper: ViewFlipper
    private val vgShowAssets: ViewGroup
    private val btnShowAssets: Button
    private val tvShowAssets: TextView

    /**
     * Inflates the layout, binds the views, reads closeType, and wires the listeners that do not
     * depend on a particular render.
     */
    init {
        inflateChild(R.layout.custom_walletaccount_detail)

        recyclerView = findViewById(casa.keymaster.R.id.recycler_view)
        emptyView = findViewById(R.id.vg_empty)
        noTxView = findViewById(R.id.vg_no_tx)
        notEmptyView = findViewById(R.id.vg_not_empty_view)
        ivNavButton = findViewById(R.id.iv_nav_button)
        ivStatusDot = findViewById(R.id.iv_dot)
        vgArchivedAccounts = findViewById(R.id.vg_transfer_archived_container)
        vgConsolidateUtxos = findViewById(R.id.vg_consolidate_utxos_container)
        btnArchivedAccounts = findViewById(R.id.btn_archived_accounts)
        btnConsolidateUtxos = findViewById(R.id.btn_consolidate_utxos)
        btnAddSubaccount = findViewById(R.id.btn_add_subaccount)
        btnSend = findViewById(R.id.btn_send)
        btcFlipper = findViewById(R.id.btc_flipper)
        vgShowAssets = findViewById(R.id.vg_show_assets)
        btnShowAssets = findViewById(R.id.btn_show_assets)
        tvShowAssets = findViewById(R.id.tv_show_assets)
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.WalletAccountDetailView, 0, 0)
            // This must be read before the nav button setup below, which branches on it. 0 gives
            // the drag arrow. Any other value gives a close icon that finishes the activity, and 1
            // also hides the add-subaccount button.
            closeType = a.getInt(0, 0)
            a.recycle()
        }

        // The layout manager compares requested and consumed vertical scroll to detect a pull past
        // the top of the list, in place of a refresh widget.
        recyclerView.layoutManager = object : LinearLayoutManager(context) {
            override fun scrollVerticallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
                val scrollRange = super.scrollVerticallyBy(dx, recycler, state)
                // Example: a request of -30 with only -10 consumed gives -20, which starts a
                // refresh. A downward request of 30 with 10 consumed gives 20, which is ignored.
                val overScroll = dx - scrollRange
                if (overScroll < 0) {
                    if (!isRefreshing) {
                        isRefreshing = true

                        //now we can actually kick off the refresh
                        onRefresh()
                    }
                }
                // Returns the consumed amount unchanged, so scrolling behaves normally; refresh
                // detection is a side effect.
                return scrollRange
            }
        }

        // With closeType 0 no click listener is set, so the drag arrow is only an icon.
        ivNavButton.also {
            when (closeType) {
                0 -> {
                    it.setImageResource(R.drawable.ic_drag_arrow)
                }
                else -> {
                    it.setOnClickListener {
                        activity?.finish()
                    }
                    it.setImageResource(R.drawable.ic_close_white)
                }
            }
        }

        // Opens the archived accounts of this account's wallet group. Nothing happens when the id,
        // state or ids are null, and any exception is logged instead of crashing the click.
        btnArchivedAccounts.setOnClickListener {
            try {
                val walletAccountId = walletAccountId

                if (walletAccountId != null) {
                    val state = appState

                    val ids = state?.walletAccountOneToManyIds(walletAccountId)

                    if (ids != null) {
                        // The second component of the ids tuple is the wallet group id; the first
                        // is not needed here.
                        val (_, walletGroupId) = ids
                        activity?.horizStartActivity(
                            ArchivedWalletAccountsActivity.intentWalletGroup(context, walletGroupId)
                        )
                    }
                }


            } catch (e: Exception) {
                logger.error(e.safeMessage, e)

            }
        }

        btnConsolidateUtxos.setOnClickListener {
            // Opens a fixed help page in the browser through Anko's browse.
            activity?.browse("https://support.vault.example/hc/en-us/articles/4405982348685")
        }

        // Does nothing until walletAccountId has been set.
        findViewById<Button>(R.id.btn_deposit_bitcoin).setOnClickListener {
            walletAccountId?.let {
                walletAccountDetailRouter.onSelectReceive(walletAccountId = it)
            }
        }

        btnAddSubaccount.setOnClickListener {
            // Passes walletAccountId even when it is null; the router receives it as-is.
            walletAccountDetailRouter.onSelectWalletAccountOptions(walletAccountId = walletAccountId)
        }
    }

    /**
     * This is declared after init, so it is initialised only after the init block runs. Init
     * reaches it only from a scroll callback, which cannot fire during construction.
     */
    private val onRefresh: () -> Unit = {
        val activity = context as? MainActivity

        if (activity != null) {
            val walletAccountId = walletAccountId
            if (walletAccountId != null) {
                // Failure reports the error and then clears the refresh flag. Success only clears
                // the flag. Intermediate states are ignored, so isRefreshing stays true while the
                // ingest runs.
                activity.dispatchAndObserve(
                    ForceIngestWalletAccountAction(walletAccountId = walletAccountId)
                ) { action ->
                    when (action.state) {
                        is Action.State.Finished.Failure -> {
                            activity.main {
                                activity.commonErrorHandler(
                                    (action.state as Action.State.Finished.Failure).e as? Exception
                                )
                                doneRefreshing()
                            }
                        }
                        is Action.State.Finished.Success -> {
                            doneRefreshing()
                        }
                        else -> {}
                    }
                }
            } else {
                // Without an id, or outside MainActivity, the flag is cleared at once so a later
                // pull can try again.
                doneRefreshing()
            }


        } else {
            doneRefreshing()
        }
    }

    /**
     * Returns silently with no app state. Returns after logging if the id lookup throws. Leaves
     * the view unchanged if the device group state or the account is missing.
     */
    override fun render() {
        val state = appState ?: return

        //hide buttons while rendering
        vgArchivedAccounts.visibility = View.GONE
        // Hidden first so that any early return leaves both prompts hidden; later steps re-show
        // them only when their conditions hold.
        vgConsolidateUtxos.visibility = View.GONE

        val coin = state.appCoin

        // Only the button label depends on the coin here; the fiat balance below also switches on
        // it.
        if (coin == Bitcoin) {
            findViewById<AppButton>(R.id.btn_deposit_bitcoin).text = context.getString(R.string.deposit_bitcoin)
        } else {
            findViewById<AppButton>(R.id.btn_deposit_bitcoin).text = context.getString(R.string.receive_titlecase)
        }

        val walletAccountId = this.walletAccountId

        if (walletAccountId != null) {
            val ids = try {
                state.walletAccountOneToManyIds(walletAccountId)
            } catch (e: Exception) {
                logger.error(e.safeMessage, e)

                return
            }

            // The lookup yields three ids: an unused first one, the wallet group id and the device
            // group id. Both of the last two are used later.
            val (_, walletGroupId, deviceGroupId) = ids
            val keysetComposite = Dispatcher.keysetComposite
            val deviceGroupState = keysetComposite?.deviceGroupState(deviceGroupId = deviceGroupId)

            if (deviceGroupState != null) {
                val account = state.walletAccountFromId(walletAccountId = walletAccountId)
                if (account != null) {
                    val walletAccount =
                        state.walletAccountCollectionFromWalletAccount(walletAccountId)

                    this.visibility = View.VISIBLE

                    // Falls back to AllFalse when the composite is missing or throws, which keeps
                    // the ellipsis icon off.
                    val walletAccountOptions = try {
                        val composite = Dispatcher.walletAccountComposite
                        composite?.getWalletAccountOptions(walletAccountId)
                            ?: WalletAccountComposite.WalletAccountActionOptions.AllFalse
                    } catch (e: Exception) {
                        WalletAccountComposite.WalletAccountActionOptions.AllFalse
                    }

                    // INVISIBLE rather than GONE keeps the button's space in the layout.
                    btnAddSubaccount.visibility =
                        if (Dispatcher.subAccountComposite?.canAddSubAccount(walletGroupId) == true && closeType != 1)
                            View.VISIBLE
                        else
                            View.INVISIBLE
                    // The icon and background change here is not reverted when a later render
                    // finds both options false.
                    if (walletAccountOptions.canViewArchivedAccounts || walletAccountOptions.canEditSubAccountName) {
                        btnAddSubaccount.setImageResource(R.drawable.ic_more_ellipse_horiz)
                        btnAddSubaccount.background = null
                    }

                    findViewById<TextView>(R.id.tv_keyset_name).also {
                        // A missing key takes priority over the account label. The composite title
                        // is used only when the account has no label.
                        it.text = when {
                            deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeyMissing ->
                                context?.getString(R.string.mobile_key_missing_caps)
                            walletAccount?.label != null -> walletAccount.label
                            else -> Dispatcher.walletAccountComposite?.walletAccountTitle(walletAccountId)
                        }
                    }

                    findViewById<ImageView>(R.id.iv_keyset_icon).also {
                        it.setImageResource(deviceGroupLabelToGenericIcon(deviceGroupState.deviceGroup.label))
                        val deviceGroupKeyMissing = deviceGroupState.status == DeviceGroupStatus.UnRestricted.KeyMissing
                        it.imageTint(if (deviceGroupKeyMissing) R.color.medium_pink else R.color.white)
                    }

                    // The same balances map is keyed by both the account id and the group id.
                    // Comparing the two below decides whether archived funds exist.
                    val initialBalances = Dispatcher.instance?.appState?.walletBalances?.get(walletAccountId)
                    val finalBalances = Dispatcher.instance?.appState?.walletBalances?.get(walletGroupId)

                    findViewById<TextView>(R.id.tv_btc_amt).also {
                        it.text = initialBalances?.let { Dispatcher.balanceComposite?.hideAwareBalanceDisplay(it.combinedBalance, deviceGroupId) }
                    }

                    val fiatBalance = findViewById<TextView>(R.id.tv_fiat_amt).also {
                        it.text =
                            if (coin == Bitcoin)
                                Dispatcher.currencyComposite?.displayBalanceForWallet(walletAccountId)
                            else
                                context?.getString(R.string.not_applicable_caps)
                    }

                    val walletBalanceState = Dispatcher.balanceComposite?.walletAccountBalanceState(walletAccountId)

                    // The dot is shown and tinted only when a balance state exists.
                    if (walletBalanceState != null) {
                        ivStatusDot.visibility = View.VISIBLE
                        ivStatusDot.imageTint(walletBalanceState.getColor())
                    } else {
                        ivStatusDot.visibility = View.GONE
                    }

                    // The container needs both balances present and different. Example: 5 in the
                    // account and 8 in the group shows it.
                    if (initialBalances != null && finalBalances != null && initialBalances.final_balance != finalBalances.final_balance) {
                        vgArchivedAccounts.visibility = View.VISIBLE
                    } else {
                        vgArchivedAccounts.visibility = View.GONE
                    }

                    // The consolidate prompt is shown only while the archived prompt is hidden, so
                    // at most one of the two appears.
                    if (state.composite()?.walletAccountComposite?.shouldShowConsolidateUtxoPrompt(account.id) == true
                        && vgArchivedAccounts.visibility == View.GONE
                    ) {
                        vgConsolidateUtxos.visibility = View.VISIBLE
                    } else {
                        vgConsolidateUtxos.visibility = View.GONE
                    }

                    // Unlike the container check above, this is also true when only one balance is
                    // null. For example, a null account balance with a group balance makes the
                    // button visible, but its container stays hidden.
                    btnArchivedAccounts.visibility =
                        if (finalBalances?.final_balance != initialBalances?.final_balance) View.VISIBLE else View.GONE

                    //ensure we have at least one tx AND non-zero balance
                    val txs = state.transactions[account.id] ?: emptyList()
                    val purchases = state.composite()?.walletListComposite?.walletAccountPendingPurchases(account.id) ?: emptyList()

                    // False when there are no balances for the account, so a missing balance never
                    // shows the no-settled-balance state.
                    val hasNoSettledBalance =
                        initialBalances != null &&
                        !initialBalances.hasFinalBalance

                    // The empty check comes first. An account with no transactions and no pending
                    // purchases shows the empty state whatever its balance.
                    when {
                        txs.isEmpty() && purchases.isEmpty() -> {
                            showEmpty()
                        }

                        hasNoSettledBalance ->  {
                            showTxs(txs, state, account, deviceGroupId, purchases)
                            // Must run after showTxs: showTxs hides emptyView, and this call shows
                            // it again next to the list.
                            showHasTransactionsButNoSettledBalance()
                        }

                        else -> {
                            showTxs(txs, state, account, deviceGroupId, purchases)
                        }
                    }

                    // Defaults to enabled when the composite is unavailable.
                    btnSend.isEnabled = Dispatcher.walletAccountComposite?.userIsAllowedToSend(walletAccountId) ?: true

                    // Expired keyset access disables deposit and receive, but the send button is
                    // governed only by the composite check above.
                    val userIsAbleToSend = deviceGroupState.status != DeviceGroupStatus.UnRestricted.KeysetAccessExpired

                    findViewById<Button>(R.id.btn_deposit_bitcoin).isEnabled = userIsAbleToSend
                    findViewById<Button>(R.id.btn_receive).isEnabled = userIsAbleToSend


                    activity?.initHideAssetsClickListener(deviceGroupId, btnShowAssets)

                    renderHideAssetsButton(
                        containerView = vgShowAssets,
                        showAssetsTextview = tvShowAssets,
                        deviceGroupId = deviceGroupId,
                        balanceTextview = fiatBalance
                    )
                }
            }
        } else {
            logger.error("could not render: " + "$walletAccountId")
            this.visibility = View.INVISIBLE
        }


    }

    /**
     * Sets EmptyAdapter so old transactions are cleared. notEmptyView's visibility is left as it
     * was.
     */
    private fun showEmpty() {
        emptyView.visibility = View.VISIBLE
        noTxView.visibility = View.VISIBLE

        recyclerView.adapter = EmptyAdapter
    }

    /**
     * Shows emptyView with its no-transaction part hidden, on top of the list that showTxs just
     * made visible.
     */
    private fun showHasTransactionsButNoSettledBalance() {
        emptyView.visibility = View.VISIBLE
        noTxView.visibility = View.GONE
    }

    /**
     * The reset runs through ReduxBaseActivity's main block. When the context is not such an
     * activity, this call does not change the flag.
     */
    fun doneRefreshing() {
        (context as? ReduxBaseActivity)?.main {
            isRefreshing = false
        }
    }


    /**
     * Rebuilds the adapter from scratch on every render. It also rebinds the send and receive
     * listeners, so those buttons respond only once a render has reached this method.
     */
    private fun showTxs(txs: List<CasaTx.TxStub>, appState: CasaReduxState, walletAccount: WalletAccount, deviceGroupId: String, purchases: List<BuyBitcoinTx>) {
        // Show txs
        emptyView.visibility = View.GONE
        noTxView.visibility = View.GONE
        notEmptyView.visibility = View.VISIBLE


        val rendererCollection = buildTxCollection(walletAccount, txs, purchases)
        val rendererBuilder = buildRendererBuilder(
            appState.appCoin, deviceGroupId,
            walletAccountDetailRouter, walletAccount
        )

        recyclerView.adapter = object : RVRendererAdapter<Any>(rendererBuilder, rendererCollection) {
            // Stable ids come from multiplying the character codes of the tx id or the string
            // item. For example, "ab" gives 97 × 98 = 9506. Any other item type gets 0.
            override fun getItemId(position: Int): Long {
                val item = collection[position]

                return when(item) {
                    is CasaTx.TxStub ->
                        item.id
                            .map { it.toLong() }.reduce { acc, l -> l * acc }

                    is String ->
                        item
                            .map { it.toLong() }.reduce { acc, l -> l * acc }

                    else -> 0
                }
            }
        }

        btnSend.setOnClickListener {
            // A stub without a txId is treated as an unfinished transaction. While one exists,
            // send opens it instead of starting a new send.
            val inProgressTx = txs.firstOrNull { it.txId == null }
            if (inProgressTx != null) {
                walletAccountDetailRouter.onSelectInProgressTx(inProgressTx)
            } else {
                walletAccountDetailRouter.onSelectSend(walletAccountId = walletAccount.id)
            }
        }

        findViewById<View>(R.id.btn_receive).setOnClickListener {
            walletAccountDetailRouter.onSelectReceive(walletAccountId = walletAccount.id)
        }
    }




    /**
     * Supplies the logger used for render and click errors.
     */
    companion object : LoggerCompanion(WalletAccountDetailView::class)
}
