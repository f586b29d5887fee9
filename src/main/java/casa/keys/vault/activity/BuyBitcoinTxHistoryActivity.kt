/*
 * Shows the user's bitcoin purchase history from app state and keeps it fresh by dispatching
 * BuyBitcoinTxHistoryRefreshAction on every resume and on pull-to-refresh. render reads the
 * filtered history from the composite state and shows either the RecyclerView, backed by a
 * TxHistoryAdapter, or an empty view. The adapter formats each row using the activity's
 * BuyBitcoinTx extension properties for status text, icon and payment source. A row tap reaches
 * itemClicked through the transaction stored in the row's tag, and itemClicked opens an explorer
 * URL in another app.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BuyBitcoinTx
import casa.keys.vault.model.allActive
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.composite
import casa.keys.vault.redux.impl.action.BuyBitcoinTxHistoryRefreshAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.isSameCalendarDay
import casa.keys.vault.toolbox.toFullDateAndTimeWithDot
import casa.keys.vault.ui.showBuyBitcoinSettingsBottomSheet
import casa.keys.vault.util.buyBitcoinCoin
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.withAppState

import java.math.BigInteger
import java.text.DecimalFormat
import java.text.MessageFormat

import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource
import org.joda.time.DateTime
import casa.keys.vault.REQUEST_CODE_DEFAULT

/**
 * Activity that shows [BuyBitcoinTx] transaction history.
 *
 */
class BuyBitcoinTxHistoryActivity : PlaidLinkActivity() {

    /**
     * These lazy lookups resolve against the content view, so they must not be read before
     * setContentView in onCreate.
     */
    private val recyclerView by lazy {
        findViewById<RecyclerView>(casa.keymaster.R.id.recycler_view)
    }
    internal val refreshLayout: SwipeRefreshLayout by lazy {
        findViewById<SwipeRefreshLayout>(R.id.vg_swipe_refresh)
    }
    private val emptyView by lazy {
        findViewById<ViewGroup>(R.id.vg_empty_history)
    }

    private val ivSettings by lazy {
        findViewById<ImageView>(R.id.iv_settings)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_tx_history)

        inject(this)

        // canScrollVertically(-1) is false only at the very top, so pull-to-refresh cannot fire
        // while the list is scrolled down.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // only enable swipe refresh when user is fully scrolled to top
                refreshLayout.isEnabled = !recyclerView.canScrollVertically(-1)
            }
        })

        refreshLayout.setOnRefreshListener {
            // The observer sees each state of the action, and the spinner is cleared only once a
            // Finished state arrives.
            dispatchAndObserve(
                BuyBitcoinTxHistoryRefreshAction()
            ) { a ->
                if (a.state is Action.State.Finished) {
                    refreshLayout.isRefreshing = false
                }
            }
        }

        ivSettings.setOnClickListener {
            // When appState is null, the sheet gets an empty order list.
            showBuyBitcoinSettingsBottomSheet(
                activity = this,
                orders = appState?.repeatBuyOrders?.allActive() ?: listOf()
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Dispatching here also re-fetches the history after returning from the explorer opened by
        // itemClicked.
        dispatcher.dispatch(
            BuyBitcoinTxHistoryRefreshAction()
        )
    }

    /**
     * render only ever sets the settings icon to visible, either when the ACH payment method is
     * valid or when active repeat orders exist, and never hides it.
     */
    override fun render() = withAppState { appState ->
        val isEnabled = appState.composite()?.buyBitcoinComposite?.achHasValidPaymentMethod() == true
        if (isEnabled) {
            ivSettings.visibility = View.VISIBLE
        }

        // The let block ends in an if statement, so it yields Unit. The elvis branch therefore
        // runs only when the composite or the filtered history is null.
        appState.composite()?.buyBitcoinComposite?.buyBitcoinTxHistoryFiltered()?.let { txs ->
            if (recyclerView.layoutManager == null) recyclerView.layoutManager = LinearLayoutManager(
                this
            )
            if (txs.isNotEmpty()) {
                emptyView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE

                // just set the adapter if its not set already or two lists are different
                if (recyclerView.adapter == null ||
                    recyclerView.adapter?.itemCount != txs.size ||
                    (recyclerView.adapter as? TxHistoryAdapter)?.txs != txs) {
                    // Assigning a new adapter rebinds every row. For example, re-emitting the same
                    // three transactions keeps the old adapter, but one status change in a list of
                    // the same size fails the equality check and replaces it.
                    recyclerView.adapter = TxHistoryAdapter(
                        txs,
                        ::itemClicked
                    )
                } else {
                    logger.debug("no change in txs")
                }
            } else {
                showEmptyState()
            }

            // Active repeat orders are checked only when a history list exists, so a null history
            // never reveals the icon this way.
            if (appState.repeatBuyOrders.allActive().isNotEmpty()) {
                ivSettings.visibility = View.VISIBLE
            }
        } ?: run {
            showEmptyState()
        }
    }

    fun showEmptyState() {
        emptyView.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    fun itemClicked(
        buyBitcoinTx: BuyBitcoinTx
    ) {
        // Transactions without a vendor id are not clickable in effect, because the handler
        // returns here.
        val vendorId = buyBitcoinTx.vendorId ?: return

        val txDetailIntent = Intent(Intent.ACTION_VIEW).apply {
            // MessageFormat puts the vendor id in place of {0} in the coin's template. Single
            // quotes in the template act as quoting characters, not literals.
            data = Uri.parse(MessageFormat.format(
                buyBitcoinCoin().purchaseExplorerTemplate,
                vendorId
            ))
        }
        startActivityForResult(txDetailIntent, REQUEST_CODE_DEFAULT)
    }

    /**
     * COMPLETE and COMPLETED share one label. Any status not listed falls back to the processing
     * text.
     */
    val BuyBitcoinTx.statusText: String
        get() = when (status) {
            "COMPLETE", "COMPLETED" -> getString(R.string.buy_bitcoin_purchase_complete_titlecase)
            "FAILED" -> getString(R.string.buy_bitcoin_status_failed)
            "PROCESSING" -> getString(R.string.buy_bitcoin_status_processing)
            "RUNNING_CHECKS" -> getString(R.string.buy_bitcoin_status_running_checks)
            "PENDING" -> {
                // A null achDelay() result gives the plain processing text, and any other value is
                // formatted into the pending template.
                val achDelay = achDelay()
                if (achDelay == null) {
                    getString(R.string.buy_bitcoin_status_processing)
                } else {
                    getString(R.string.deliver_pending_template, achDelay)
                }
            }
            else -> {
                // if status is unknown return 'processing'
                getString(R.string.buy_bitcoin_status_processing)
            }
        }

    /**
     * Every status other than completed or failed, such as PENDING or PROCESSING, gets the grey
     * clock icon.
     */
    val BuyBitcoinTx.iconRes: Int
        get() = when (status) {
            "COMPLETE", "COMPLETED" -> R.drawable.ic_check_circle_green
            "FAILED" -> R.drawable.ic_pink_exclamation
            else -> R.drawable.ic_clock_grey
        }

    val BuyBitcoinTx.paymentSourceResId: Int?
        get() = when (paymentSource) {
            "DEBIT" -> R.string.debit_card_type_display
            "ACH" -> R.string.ach_type_display
            "APPLE_PAY" -> R.string.apple_pay_type_display
            // Only a null source returns null, which hides the payment-source view. An unknown
            // non-null source maps to R.string.empty_string, so the view stays visible with that
            // text.
            null -> null
            else -> R.string.empty_string
        }

    /**
     * The adapter is inner because statusText, iconRes and paymentSourceResId are member
     * extensions that need the activity as receiver, for getString among other things.
     */
    inner class TxHistoryAdapter(
        val txs: List<BuyBitcoinTx>,
        val itemClicked: (BuyBitcoinTx) -> Unit
    ) : RecyclerView.Adapter<TxHistoryAdapter.VH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val v = (parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(
                    R.layout.item_buy_bitcoin_tx,
                    parent,
                    false)
            return VH(v, itemClicked)
        }

        override fun getItemCount(): Int {
            return txs.size
        }

        override fun onBindViewHolder(
            holder: VH,
            position: Int
        ) {
            val tx = txs[position]
            // VH's click listener reads this tag, so it must be reset on every bind or a recycled
            // holder would report the previous transaction.
            holder.itemView.tag = tx

            try {
                holder.fiatAmount.text =
                    tx.currencyAmountWithFees?.let {
                        // The code is uppercased before valueOf. For example, "usd" becomes
                        // FiatCurrency.USD, a null code also gives USD, and an unmatched name
                        // throws, is logged and falls back to USD.
                        val currency = try {
                            tx.currencyCode?.uppercase()?.let {
                                FiatCurrency.valueOf(it)
                            } ?: FiatCurrency.USD
                        } catch (e: Exception) {
                            logger.error(e.safeMessage, e)
                            FiatCurrency.USD
                        }
                        "${currency.prefix}${DECIMAL_FORMAT.format(it.toDouble())}"
                    }
            } catch (e: Exception) {
                // Clearing the text keeps a recycled holder from showing the previous row's amount
                // after a failure.
                holder.fiatAmount.text = null
                logger.error(e.safeMessage, e)
            }

            try {
                holder.btcAmount.text =
                    tx.destinationAmount?.let {
                        // destinationAmount is parsed as a satoshi count. A non-numeric string
                        // makes BigInteger throw, which the catch below turns into an empty field.
                        CurrencyFormatter.formatSatoshis(BigInteger(it), buyBitcoinCoin().shortCode)
                    }
            } catch (e: Exception) {
                holder.btcAmount.text = null
                logger.error(e.safeMessage, e)
            }

            holder.date.text =
                when {
                    // Transactions from today or yesterday get a word label, and older ones get
                    // the full date and time.
                    tx.createdAt.isSameCalendarDay() ->
                        holder.itemView.context.getString(R.string.today_titlecase)
                    tx.createdAt.isSameCalendarDay(DateTime.now().minusDays(1)) ->
                        holder.itemView.context.getString(R.string.yesterday_titlecase)
                    else ->
                        tx.createdAt.toFullDateAndTimeWithDot()
                }

            tx.paymentSourceResId?.let { id ->
                holder.paymentSourceTextView.visibility = View.VISIBLE
                holder.paymentSourceTextView.textResource = id
            } ?: run {
                holder.paymentSourceTextView.visibility = View.GONE
            }

            // The failure detail is shown only for FAILED transactions with a non-blank detail.
            // The else branch hides it so recycled rows don't keep an old message.
            if (!tx.statusDetail.isNullOrBlank() &&
                tx.status == "FAILED") {
                holder.errorMsg.text = tx.statusDetail
                holder.errorMsg.visibility = View.VISIBLE
            } else {
                holder.errorMsg.visibility = View.GONE
            }

            holder.image.imageResource = tx.iconRes
            holder.status.text = tx.statusText
        }

        /**
         * The click listener is attached once when the holder is created. It resolves the
         * transaction at click time from the tag set in onBindViewHolder.
         */
        inner class VH(
            itemView: View,
            itemClicked: (BuyBitcoinTx) -> Unit
        ) : RecyclerView.ViewHolder(itemView) {

            var status: TextView = itemView.findViewById(R.id.tv_status)
            var btcAmount: TextView = itemView.findViewById(R.id.tv_btc_amt)
            var fiatAmount: TextView = itemView.findViewById(R.id.tv_fiat_amt)
            var date: TextView = itemView.findViewById(R.id.tv_date)
            var image: ImageView = itemView.findViewById(casa.keymaster.R.id.image)
            var paymentSourceTextView: TextView = itemView.findViewById(R.id.tv_payment_source)
            var errorMsg: TextView = itemView.findViewById(R.id.tv_error_msg)

            init {
                itemView.setOnClickListener {
                    (it.tag as? BuyBitcoinTx)?.let(itemClicked::invoke)
                }
            }
        }
    }

    companion object : LoggerCompanion(BuyBitcoinTxHistoryActivity::class) {
        /**
         * The pattern always prints two decimals with comma grouping, so 1234.5 becomes "1,234.50"
         * and 0.5 becomes "0.50", using the default locale's symbols.
         */
        val DECIMAL_FORMAT = DecimalFormat("###,###,###,##0.00")
    }
}
