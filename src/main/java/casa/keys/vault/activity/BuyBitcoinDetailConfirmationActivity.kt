/*
 * Shows a review screen for a bitcoin purchase quote and, on confirmation, starts checkout in a
 * debit card screen. The companion's intent packs the quote, buyer details, entered amount and
 * wallet group id into extras, which the lazy fields unpack on first use. render fills every label
 * from those values plus app state, and runs again after the buyer details are edited. The primary
 * button either opens checkout directly or first shows a debit card info sheet, depending on a
 * flag in app state.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.NO_DECIMAL_PLACES_FORMAT
import casa.keys.vault.R
import casa.keys.vault.TWO_DECIMAL_PLACES_FORMAT
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.model.sendwyre.SendWyreOrderQuote
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BuyBitcoinReadyToCheckoutAction
import casa.keys.vault.redux.impl.action.ShowDebitCardInfoAction
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import com.github.browep.dsdi.DependencySupplier
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jaeger.library.StatusBarUtil
import java.math.BigDecimal
import java.math.RoundingMode
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Must be started with the companion's intent, because each lazy field below casts its extra to a
 * non-null type and throws if that extra is missing.
 */
@DependencySupplier.HasInjectees
class BuyBitcoinDetailConfirmationActivity : ReduxHorizontalTransitionActivity() {

    /**
     * Parsed from JSON on first access, so the quote is read once and reused by render and
     * checkout.
     */
    val quote by lazy { intent.getStringExtra(Companion.QUOTE)?.let { parser.deserialize(it, SendWyreOrderQuote::class) as SendWyreOrderQuote } as SendWyreOrderQuote }
    val bioInfo by lazy { intent.getStringExtra(Companion.BIO_INFO)?.let { parser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo } as SendWyreBioInfo }
    /**
     * Read back as Double because intent stores it under ENTERED_FIAT_AMOUNT as a Double.
     */
    val enteredUsdAmount by lazy { intent.extras?.get(ENTERED_FIAT_AMOUNT) as Double }
    val walletGroupId by lazy { intent.extras?.get(WALLET_GROUP_ID) as String }

    /**
     * Holds buyer details returned by the edit form; while null, render and checkout fall back to
     * bioInfo from the intent.
     */
    var updatedBioInfo: SendWyreBioInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_buy_bitcoin_detail_confirmation)
        inject(this)

        setupActionBarArrowOnly(this, R.color.white)
        StatusBarUtil.setTransparent(this)
        findViewById<TextView>(R.id.tv_toolbar_title).setText(R.string.review_buy)

        // The sheet is skipped only when the app state flag is exactly true; a null app state also
        // shows the sheet.
        onClick(casa.keymaster.R.id.btn_primary) {
            if (dispatcher.appState?.dontShowBuyBitcoinDebitCardPrompt == true) {
                startDebitUrlActivity()
            } else {
                showBottomSheetDebitCard()
            }
        }

        // The edit form is seeded from the app state's buyer details, not from this screen's copy,
        // and does nothing when those are null.
        onClick(R.id.vg_buyer_details) {
            dispatcher.appState?.bioInfo?.let { bioInfo ->
                horizStartActivityForResult(BuyBitcoinBioFormActivity.intentForEdit(this, bioInfo), REQ_CODE_UPDATED_BIO_FORM)
            }
        }
    }

    /**
     * Builds every label from scratch each time, so calling it again after updatedBioInfo changes
     * refreshes the buyer line.
     */
    override fun render() {
        val userFiat = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD

        findViewById<TextView>(R.id.tv_fiat_amt).text = "${userFiat.prefix}${TWO_DECIMAL_PLACES_FORMAT.format(quote.sourceAmount)}"

        findViewById<TextView>(R.id.tv_btc_amt).text =
            "${CurrencyFormatter.formatLarge(quote.destAmount, Bitcoin)} BTC"

        // Converts the rate to a price per bitcoin; dividing BigDecimal.ONE keeps its scale of
        // zero and rounds down, so a rate of 0.00002 gives 50000.
        findViewById<TextView>(R.id.tv_price).text =
            "${userFiat.prefix}${NO_DECIMAL_PLACES_FORMAT.format(BigDecimal.ONE.divide(
                quote.exchangeRate,
                RoundingMode.DOWN).toDouble())}"

        // Fees are the quote's source amount minus the entered amount, so a quote of 105.00 on an
        // entered 100.00 shows fees of 5.00 and a total of 100.00.
        safeLet(enteredUsdAmount, quote.sourceAmount) { enteredAmount, purchaseAmount ->
            val fees = purchaseAmount - enteredAmount

            findViewById<TextView>(R.id.tv_total_purchase).text =
                "${userFiat.prefix}${TWO_DECIMAL_PLACES_FORMAT.format(purchaseAmount - fees)}"

            findViewById<TextView>(R.id.tv_fees).text =
                "${userFiat.prefix}${TWO_DECIMAL_PLACES_FORMAT.format(fees)}"
        }

        // With no matching device group, the destination label falls back to the generic wallet
        // title.
        val deviceGroup = dispatcher.appState?.deviceGroupForWalletGroupId(walletGroupId)
        val titleString = deviceGroup?.let { getBuyACHTitleString(this, it) }

        findViewById<TextView>(R.id.tv_destination).text =
            titleString ?: getString(R.string.casa_wallet_titlecase)

        val bio: SendWyreBioInfo = updatedBioInfo ?: bioInfo
        findViewById<TextView>(R.id.tv_buyer_details).text =
            "${bio.firstName} ${bio.lastName}, ${bio.addressStreet1}, " +
            "${bio.addressStreet2} ${bio.addressCity}"
    }

    /**
     * Handles only a successful return from the buyer details form; every other result goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQ_CODE_UPDATED_BIO_FORM && resultCode == RESULT_OK) {
            logger.debug("updatedBioInfo, before:  ${updatedBioInfo?.firstName}")
            // If the result carries no BIO_INFO extra, the previous updatedBioInfo is kept rather
            // than cleared.
            updatedBioInfo =
                data?.getStringExtra(BIO_INFO)?.let {
                    JsonParser.deserialize(it, SendWyreBioInfo::class) as SendWyreBioInfo
                                        ?: updatedBioInfo
                                                      }
                ?: updatedBioInfo
            logger.debug("updatedBioInfo, after :  ${updatedBioInfo?.firstName}")
            render()
        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Builds a fresh sheet on each tap; ticking the checkbox dispatches its checked state, and the
     * secondary button continues to checkout.
     */
    private fun showBottomSheetDebitCard() {
        val bottomSheetDialog = BottomSheetDialog(this)
        val inflateView =
            bottomSheetDialog.layoutInflater.inflate(R.layout.dialog_debit_card_info, null)
        inflateView.findViewById<CheckBox>(R.id.switch_dont_show_again)
            .setOnCheckedChangeListener { _, isChecked ->
                dispatcher.dispatch(ShowDebitCardInfoAction(isChecked))
            }

        inflateView.findViewById<View>(R.id.btn_secondary).setOnClickListener {
            startDebitUrlActivity()
        }

        bottomSheetDialog.setContentView(inflateView)
        bottomSheetDialog.show()
    }

    /**
     * Sends the same amounts, wallet and buyer details that render shows, using the edited details
     * when there are any.
     */
    private fun startDebitUrlActivity() {
        val userEnteredFiatAmount = enteredUsdAmount
        val totalPurchaseFromQuote = quote.sourceAmount
        val updatedBioInfo = updatedBioInfo ?: bioInfo
        val userFiat = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
        // The callback returns false until the action reaches a Finished state, then true whether
        // it succeeded or failed.
        actionProgress(BuyBitcoinReadyToCheckoutAction(userEnteredFiatAmount, totalPurchaseFromQuote, walletGroupId, updatedBioInfo, userFiat), { _, action ->
            if (action.state is Action.State.Finished) {
                // Navigates only on success with a checkout URL; a success without a URL does
                // nothing.
                if (action.state is Action.State.Finished.Success && action is BuyBitcoinReadyToCheckoutAction && action.checkoutUrl != null) {
                    horizStartActivity(SendWyreDebitCardActivity.intent(this, quote, action.checkoutUrl!!, walletGroupId))
                } else if (action.state is Action.State.Finished.Failure) {
                    commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                }
                true
            } else
                false
        })
    }

    companion object : LoggerCompanion(BuyBitcoinDetailConfirmationActivity::class) {

        /**
         * Serializes the quote and buyer details to JSON strings so they fit in intent extras; the
         * keys below must match those read by the lazy fields.
         */
        fun intent(context: Context,
                   bioInfo: SendWyreBioInfo,
                   enteredFiatAmount: Double,
                   quote: SendWyreOrderQuote,
                   walletGroupId: String): Intent =
            AnkoInternals.createIntent(context, BuyBitcoinDetailConfirmationActivity::class.java, arrayOf(
                Companion.BIO_INFO to JsonParser.serialize(bioInfo),
                Companion.ENTERED_FIAT_AMOUNT to enteredFiatAmount,
                Companion.QUOTE to JsonParser.serialize(quote),
                Companion.WALLET_GROUP_ID to walletGroupId
                                                                      ))

        /**
         * Matches the result from the buyer details form in onActivityResult.
         */
        private const val REQ_CODE_UPDATED_BIO_FORM = 1033

        /**
         * Also used to read the edited buyer details from the form's result data.
         */
        private const val BIO_INFO = "bio_info"
        private const val ENTERED_FIAT_AMOUNT = "entered_fiat_amount"
        private const val QUOTE = "quote"
        private const val WALLET_GROUP_ID = "wallet_group_id"
    }

}
