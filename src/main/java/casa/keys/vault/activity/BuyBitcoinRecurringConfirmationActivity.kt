/*
 * Shows a review screen for a recurring, bank-funded bitcoin purchase and confirms it. The
 * launching intent carries the transfer as JSON, the wallet group id and the buy frequency.
 * onCreate sets up the layout, toolbar and click handlers. render fills in the amounts, price,
 * fees, destination and schedule from the transfer and the current currency. The primary button
 * dispatches a confirm-transfer action for the transfer's buy order id; on success it opens the
 * purchase success screen for a result, and any result with the default request code then finishes
 * this screen.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.widget.TextView
import com.jaeger.library.StatusBarUtil
import casa.keys.vault.R
import casa.keys.vault.safeLet
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.Repository
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.model.sendwyre.SendWyreTransfer
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.SendWyreConfirmTransferAction
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.redux.impl.composite.format
import casa.keys.vault.redux.impl.composite.formatNoDecimals
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showWyreTosBottomSheet
import casa.keys.vault.util.RecurringBuyStringUtils
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.getTextResource
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.textResource
import casa.keys.vault.REQUEST_CODE_DEFAULT

class BuyBitcoinRecurringConfirmationActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(BuyBitcoinRecurringConfirmationActivity::class) {

        private const val TOOLBAR_TEXT_SIZE = 18.0f

        /**
         * Extra keys here must match the ones read by the lazy properties below; the transfer
         * travels as a JSON string, not as a Parcelable.
         */
        fun intent(
            context: Context,
            transfer: SendWyreTransfer,
            walletGroupId: String,
            buyFrequency: BuyFrequency
        ): Intent = context.intentFor<BuyBitcoinRecurringConfirmationActivity>(
            "transfer" to JsonParser.serialize(transfer),
            "wallet_group_id" to walletGroupId,
            "buy_frequency" to buyFrequency
        )
    }

    /**
     * Deserialized on first access; if the extra is missing, null is cast to the non-null type and
     * access throws.
     */
    val transfer by lazy {
        intent.getStringExtra("transfer")?.let { parser.deserialize(it, SendWyreTransfer::class) as SendWyreTransfer } as SendWyreTransfer
    }
    /**
     * Like the transfer, a missing or mistyped extra makes the first access throw rather than
     * yield null.
     */
    val walletGroupId by lazy { intent.extras?.get("wallet_group_id") as String }
    val buyFrequency by lazy { intent.extras?.get("buy_frequency") as BuyFrequency }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_bitcoin_recurring_confirmation)
        inject()
        setupActionBarArrowOnly(this, R.color.white)

        StatusBarUtil.setTransparent(this)

        find<TextView>(R.id.tv_toolbar_title).apply {
            setText(R.string.review_recurring_buy_titlecase)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TOOLBAR_TEXT_SIZE)
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            confirmBuy()
        }

        onClick(R.id.tv_wyre_tos) { showWyreTosBottomSheet(this) }
    }

    private fun confirmBuy() {
        // Without a buy order id no action is dispatched and the generic error handler runs with
        // null.
        transfer.buyOrderId?.let { buyOrderId ->
            actionProgress(SendWyreConfirmTransferAction(buyOrderId, buyFrequency)) { loadingView, action ->
                when {
                    // Only Success opens the success screen; every other state falls into the else
                    // branch, where only a Failure carrying a throwable is inspected and anything
                    // else goes to commonErrorHandler(null).
                    action.state is Action.State.Finished.Success -> {
                        loadingView.dismiss()
                        // The result of the success screen closes this screen too
                        startActivityForResult(
                            BuyBitcoinPurchaseSuccessActivity.intent(
                                this,
                                transfer.sourceAmount,
                                transfer.destAmount,
                                walletGroupId,
                                FundingSource.BANK,
                                buyFrequency
                            ),
                            REQUEST_CODE_DEFAULT
                        )
                    }
                    else -> {
                        (action.state as? Action.State.Finished.Failure)
                            ?.e
                            ?.let {
                                logger.error(it.message, it)

                                // Only a network error whose response type is
                                // MaxActiveRepeatBuyOrders gets this dialog, and tapping OK closes
                                // the screen.
                                if (it is Repository.NetworkError && it.errorResponse?.type == ErrorResponse.Type.MaxActiveRepeatBuyOrders) {
                                    alertDialog(
                                        R.string.error_oops,
                                        R.string.max_repeatbuys_error_msg,
                                        android.R.string.ok,
                                        onPositiveClick = { finish() },
                                        image = R.drawable.ic_error_thin_icon
                                    )
                                } else {
                                    // A throwable that is not an Exception reaches the handler as
                                    // null.
                                    commonErrorHandler(it as? Exception)
                                }
                            }
                            ?: commonErrorHandler(null)
                    }
                }

                // The lambda returns true once the action has finished, whether it succeeded or
                // failed, and false while it has not.
                action.state is Action.State.Finished
            }
        } ?: commonErrorHandler(null)
    }

    override fun render() {
        // safeLet runs the block only when the currency composite and its current currency are
        // both non-null; otherwise the amount and fee views keep their previous text.
        safeLet(Dispatcher.currencyComposite, Dispatcher.currencyComposite?.currentCurrency()) { _, currency ->
            find<TextView>(R.id.tv_fiat_amt).text = currency.format(transfer.sourceAmount)
            // The price is the reciprocal of the exchange rate, built from its string form.
            // BigDecimal.ONE has scale 0, so the quotient is cut to a whole number: a rate of
            // 0.000033 gives 30303.03…, which shows as 30303.
            find<TextView>(R.id.tv_price).text = currency.formatNoDecimals(
                BigDecimal.ONE.divide(BigDecimal(transfer.exchangeRate.toString()), RoundingMode.DOWN).toDouble()
            )
            find<TextView>(R.id.tv_total_purchase).text =
                CurrencyFormatter.formatLarge(transfer.destAmount, Bitcoin) + " ${Bitcoin.shortCode}"
            // The fee may be null for this currency, and then both fee views get null text.
            val fee = transfer.fees.feeForCurrency(currency)
            find<TextView>(R.id.tv_processing_fees).text = fee?.let { currency.format(it) }
            // The mining fee is the total fees minus the processing fee, e.g. 5.00 total and 3.50
            // processing give 1.50.
            find<TextView>(R.id.tv_mining_fees).text = fee?.let { currency.format(transfer.totalFees - it) }
        }

        // Falls back to the generic wallet title when there is no app state or no device group for
        // this wallet group id.
        find<TextView>(R.id.tv_destination).text =
            dispatcher.appState?.deviceGroupForWalletGroupId(walletGroupId)?.let { getBuyACHTitleString(this, it) } ?: getString(
                R.string.casa_wallet_titlecase
            )

        find<TextView>(R.id.tv_buy_with).textResource = R.string.bank_account_titlecase
        find<TextView>(R.id.tv_recurring_label).textResource = buyFrequency.getTextResource()
        // The schedule text depends on both the transfer's creation time and the chosen frequency.
        find<TextView>(R.id.tv_frequency_label).text =
            RecurringBuyStringUtils.getRecurringBuyFrequencyText(applicationContext, transfer.createdAt, buyFrequency)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result for this request code closes the screen, whatever the result code.
        if (requestCode == REQUEST_CODE_DEFAULT)
            finish()
        else
            super.onActivityResult(requestCode, resultCode, data)
    }
}
