/*
 * Confirms a bitcoin purchase using the values that intent() packs into the launching Intent,
 * which the lazy properties read back under the same keys. onCreate asks the store to refresh
 * purchase history and starts an animation that draws frames through a shared Handler. render runs
 * again on each onResume. It fills the amount labels, adds a funding-source message when both the
 * device group and the user exist, picks the title for one-time or recurring buys, and wires a
 * button that restarts the buy flow.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.safeMessage
import casa.keys.vault.model.BuyFrequency
import casa.keys.vault.model.getBuyACHTitleString
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.BuyBitcoinTxHistoryRefreshAction
import casa.keys.vault.redux.impl.composite.FundingSource
import casa.keys.vault.redux.impl.composite.deviceGroupForWalletGroupId
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.getShortDescTextResource
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToBuyBitcoin

import java.io.BufferedInputStream
import java.math.BigDecimal
import java.text.DecimalFormat

import org.jetbrains.anko.intentFor
import org.joda.time.DateTimeUtils

class BuyBitcoinPurchaseSuccessActivity : ReduxBaseActivity() {

    val animatedImageView by lazy { findViewById<ImageView>(casa.keymaster.R.id.image) }

    val handler = Handler()

    /**
     * Each extra is cast to a non-null type, so a missing key throws on first access; building the
     * Intent through intent() keeps the keys matched.
     */
    val walletGroupId: String by lazy {
        this.intent.extras?.get("wallet_group_id") as String
    }
    val fundingSource: FundingSource by lazy {
        this.intent.extras?.get("funding_source") as FundingSource
    }
    val destAmount: BigDecimal by lazy {
        this.intent.extras?.get("destination_amount") as BigDecimal
    }
    val sourceAmount: Double by lazy {
        this.intent.extras?.get("source_amount") as Double
    }
    val buyFrequency: BuyFrequency by lazy {
        this.intent.extras?.get("buy_frequency") as BuyFrequency
    }

    companion object : LoggerCompanion(BuyBitcoinPurchaseSuccessActivity::class) {
        /**
         * buyFrequency defaults to OneTime, which in render gives the order-placed title and shows
         * the check-purchases label.
         */
        fun intent(
                context: Context,
                sourceAmount: Double,
                destAmount: BigDecimal,
                walletGroupId: String,
                fundingSource: FundingSource,
                buyFrequency: BuyFrequency = BuyFrequency.OneTime
        ): Intent = context.intentFor<BuyBitcoinPurchaseSuccessActivity>(
                "source_amount" to sourceAmount,
                "destination_amount" to destAmount,
                "funding_source" to fundingSource,
                "wallet_group_id" to walletGroupId,
                "buy_frequency" to buyFrequency)

        /**
         * Always two decimals with grouping, e.g. 1234.5 formats as 1,234.50 with English locale
         * symbols.
         */
        val DECIMAL_FORMAT = DecimalFormat("###,###,###,##0.00")

        const val ANIM_FRAME_DIR = "purchase_anim_frames"
        const val ANIM_LENGTH_MS = 5000
        const val ANIM_START_DELAY = 1000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setContentView(R.layout.activity_buy_bitcoin_purchase_success)
        this.setStatusBarColor(R.color.dark_purple_multi_start)
        this.inject()

        this.dispatcher.dispatch(BuyBitcoinTxHistoryRefreshAction())

        this.animateImage()
    }

    override fun onResume() {
        super.onResume()
        this.render()
    }

    // Plays the asset frames one after another over ANIM_LENGTH_MS, starting after ANIM_START_DELAY.
    private fun animateImage() = try {
        // Declared nullable first so the lambda can repost itself by reference.
        var iterate: (() -> Unit)? = null

        val animationStart = DateTimeUtils.currentTimeMillis()
        val frames = assets.list(ANIM_FRAME_DIR)
        iterate = {

            val d = (DateTimeUtils.currentTimeMillis() - animationStart).toDouble() / ANIM_LENGTH_MS.toDouble()
            val frameName = frames?.let {
                // Maps the elapsed fraction to a frame index clamped to the last frame: with 50
                // frames and d = 0.5 it picks index 25, and any d >= 1 picks index 49.
                it[Math.min((it.size.toDouble() * d).toInt(), it.size - 1)]
            }
            val stream = assets.open("$ANIM_FRAME_DIR/$frameName")
            val bitmap = stream.use { BitmapFactory.decodeStream(BufferedInputStream(it)) }
            animatedImageView.setImageBitmap(bitmap)
            if (d < 1.0) {
                // Reposts while the fraction is below 1.0; the tick that reaches 1.0 or more draws
                // the final frame and stops.
                handler.post {
                    iterate?.invoke()
                }
            }
        }
        // Only the first tick waits ANIM_START_DELAY; later ticks are posted back-to-back on the
        // same handler.
        handler.postDelayed({ iterate?.invoke() }, ANIM_START_DELAY)
    } catch (e: Exception) {
        logger.error(e.safeMessage, e)
    }

    override fun render() {
        // Falls back to Bitcoin if the short-code lookup yields null.
        val coin = (Coin.fromShortCode("BTC") ?: Bitcoin)

        // With no current currency the label is set to null and shows empty; otherwise the
        // currency prefix precedes the formatted source amount.
        this.findViewById<TextView>(R.id.tv_fiat_amt).text =
                Dispatcher.currencyComposite?.currentCurrency()?.let { fiat -> fiat.prefix + DECIMAL_FORMAT.format(this.sourceAmount) }

        this.findViewById<TextView>(R.id.tv_btc_amt).text =
                CurrencyFormatter.formatLarge(this.destAmount, coin) + " " + coin.shortCode

        // The vendor message is written only when both the device group for this wallet group and
        // the user are non-null; otherwise the sublabel keeps its layout text.
        safeLet(this.dispatcher.appState?.deviceGroupForWalletGroupId(this.walletGroupId),
                this.dispatcher.appState?.user) { dg, user ->
            val vendor = getBuyACHTitleString(this, dg)
            // This when is an exhaustive expression over DEBIT and BANK, so a new FundingSource
            // value fails compilation here.
            this.findViewById<TextView>(R.id.sublabel).text = this.getString(when (this.fundingSource) {
                FundingSource.DEBIT -> R.string.purchase_success_msg_debit
                FundingSource.BANK -> R.string.purchase_success_msg_bank
            }, vendor)
        }

        // Recurring frequencies get a templated title naming the frequency's short description.
        this.findViewById<TextView>(casa.keymaster.R.id.tv_title).text = when (this.buyFrequency) {
            BuyFrequency.OneTime -> this.getString(R.string.your_bitcoin_order_was_placed)
            else -> {
                this.getString(R.string.recurring_buy_success_msg_template,
                        this.getString(this.buyFrequency.getShortDescTextResource()))
            }
        }

        this.findViewById<TextView>(R.id.check_your_purchases_label).visibility = when (this.buyFrequency) {
            BuyFrequency.OneTime -> View.VISIBLE
            else -> View.GONE
        }

        // Set inside render, so the handler is set again on each resume.
        this.onClick(casa.keymaster.R.id.btn_primary) {
            this.restartToBuyBitcoin()
        }
    }
}
