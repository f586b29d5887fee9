/*
 * Lets the user type an amount to receive into one wallet account, then hands it to the invoice
 * screen. onCreate reads the account id and address extras that the companion's intent puts in,
 * and looks up the account's wallet group in the Dispatcher app state. From that group it labels
 * the destination and picks the coin, and it builds an AmountCalculator from the current fiat
 * price. Keypad buttons edit the calculator, and each edit calls updateDisplay to rewrite the
 * amount views. The primary button sends the amount in small units to
 * WalletReceiveInvoiceActivity, and an OK result from that screen closes this one with OK as well.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.model.keysetLabelAndTierToTitleResGeneric
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.FiatCurrency
import casa.keys.vault.redux.impl.composite.walletAccountOneToManyIds
import casa.keys.vault.redux.impl.composite.walletGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.AmountCalculator
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.appState
import casa.keys.vault.util.currencyComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.internals.AnkoInternals

import java.math.BigInteger
import java.text.DecimalFormat
import casa.keys.vault.REQUEST_CODE_DEFAULT

class WalletReceiveAmountActivity : ReduxHorizontalTransitionActivity() {

    /**
     * The cast fails when the extra is absent, and that happens on first read, not at creation.
     */
    val walletAccountId: String by lazy {
        intent.extras?.get("wallet_account_id") as String
    }

    val address: String by lazy {
        intent.extras?.get("address") as String
    }

    /**
     * Both fields stay null unless onCreate finds a fiat price and the wallet group. While they
     * are null, the keypad handlers, swapInputType and updateDisplay do nothing, and the primary
     * button starts nothing.
     */
    private var amountCalculator: AmountCalculator? = null
    private var coin: Coin? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_receive_amount)
        this.inject()
        setupActionBarArrowOnly(this, R.color.white)
        setStatusBarColor(R.color.black)
        findViewById<TextView>(R.id.tv_toolbar_title).setTextResource(R.string.enter_recieve_amount_titlecase)

        val walletAccountOneToManyIds =
            Dispatcher.instance?.appState?.walletAccountOneToManyIds(walletAccountId)

        val destination = findViewById<TextView>(R.id.tv_destination)
        val walletGroupId = walletAccountOneToManyIds?.walletGroupId
        // When the group's label or the user's tier is missing, the chain yields null and the run
        // branch below is taken instead.
        safeLet(
            if (walletAccountOneToManyIds != null && walletGroupId != null) {
                Dispatcher.instance?.appState
                    ?.walletGroupFromId(walletGroupId)
                    ?.deviceGroup
                    ?.label
            } else {
                null
            },
            Dispatcher.instance?.appState?.user?.tier
        ) { keysetLabel, tier ->
            getString(
                R.string.destination_template,
                getString(keysetLabelAndTierToTitleResGeneric(keysetLabel, coin ?: Bitcoin))
            )
        }
            ?.let { destination.text = it }
            ?: run {
                // Hides the whole parent row of the keyset name, not just the text view, so no
                // empty label is left showing.
                findViewById<TextView>(R.id.tv_keyset_name).parent.let { parent ->
                    (parent as? View)?.visibility = View.GONE
                }
                destination.text = getString(R.string.unknown)
            }

        // The calculator is created only when both a fiat price and the wallet group resolve. The
        // coin comes from the group's coin type.
        safeLet(Dispatcher.currencyComposite?.currentFiatPrice(), walletAccountOneToManyIds?.walletGroupId?.let {
            Dispatcher.instance?.appState
                ?.walletGroupFromId(it)
        }) { price, walletGroup ->
            coin = Coin.fromShortCode(walletGroup.coinType)
            // Falls back to USD when no current currency is available.
            val currency = Dispatcher.currencyComposite?.currentCurrency() ?: FiatCurrency.USD
            amountCalculator = AmountCalculator(
                coin!!,
                price,
                BigInteger.valueOf(Long.MAX_VALUE),
                fiatCurrency = currency
            )
        }

        // Each digit button keeps its digit in its tag, which numTyped reads back. Its label is
        // set from the same value, so the shown digit and the appended digit always match.
        mapOf(
            R.id.btn_wallet_send_one to 1,
            R.id.btn_wallet_send_two to 2,
            R.id.btn_wallet_send_three to 3,
            R.id.btn_wallet_send_four to 4,
            R.id.btn_wallet_send_five to 5,
            R.id.btn_wallet_send_six to 6,
            R.id.btn_wallet_send_seven to 7,
            R.id.btn_wallet_send_eight to 8,
            R.id.btn_wallet_send_nine to 9,
            R.id.btn_wallet_send_zero to 0
        ).forEach {
            val view = findViewById<TextView>(it.key)
            view.setOnClickListener {
                numTyped(it)
            }
            view.tag = it.value
            view.text = it.value.toString()
        }

        // The separator comes from the default locale, for example "." in en-US and "," in de-DE,
        // so the key matches how amounts are formatted.
        findViewById<TextView>(R.id.btn_wallet_send_dot).let { view ->
            val decimalFormat = DecimalFormat.getInstance() as DecimalFormat
            view.text = decimalFormat.decimalFormatSymbols.decimalSeparator.toString()
            view.setOnClickListener {
                amountCalculator?.appendDecimalSeparator()
                updateDisplay()
            }
        }

        findViewById<View>(R.id.btn_wallet_send_delete).let { view ->
            view.setOnClickListener {
                amountCalculator?.delete()
                updateDisplay()
            }
        }

        findViewById<View>(R.id.btn_swap_input_type).let { view ->
            view.setOnClickListener {
                swapInputType(it)
            }
        }

        // Moves on only when the calculator yields a small-unit amount and the coin is known. The
        // request code lets onActivityResult recognise the invoice screen's reply.
        onClick(casa.keymaster.R.id.btn_primary) {
            safeLet(
                amountCalculator?.toSmallUnits(),
                coin
            ) { satoshis, coin ->
                horizStartActivityForResult(
                    WalletReceiveInvoiceActivity.intent(
                        this,
                        address,
                        satoshis,
                        coin,
                        walletAccountId
                    ),
                    REQUEST_CODE_DEFAULT
                )
            }
        }

        updateDisplay()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // An OK reply from the invoice screen also closes this screen with OK, so the whole
        // receive flow returns to its caller.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == Activity.RESULT_OK) {
            finishWithOK()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The coin is required only as a guard; after the calculator swaps its input type, the display
     * is redrawn.
     */
    private fun swapInputType(view: View) =
        safeLet(
            amountCalculator,
            coin
        ) { amountCalculator, _ ->
            amountCalculator.swap()
            updateDisplay()
        }

    private fun numTyped(view: View) {
        // Relies on the Int tag set in onCreate; a view without one would make this cast fail.
        amountCalculator?.appendDigit(view.tag as Int)
        updateDisplay()
    }

    private fun updateDisplay() {
        // Until the calculator exists, the four views keep their layout text.
        safeLet(amountCalculator, coin) { amountCalculator, _ ->
            findViewById<TextView>(R.id.top_amount).text = amountCalculator.topAmount
            findViewById<TextView>(R.id.top_amount_left_label).text =
                amountCalculator.topAmountLeftLabel
            findViewById<TextView>(R.id.top_amount_right_label).text =
                amountCalculator.topAmountRightLabel
            findViewById<TextView>(R.id.bottom_amount).text =
                amountCalculator.bottomAmount
        }
    }

    /**
     * This screen draws nothing from state updates; its views change only through updateDisplay.
     */
    override fun render() {
        /* No-op */
    }

    companion object : LoggerCompanion(WalletReceiveAmountActivity::class) {
        /**
         * These extra keys must match the ones read by walletAccountId and address.
         */
        fun intent(
            context: Context,
            walletAccountId: String,
            address: String
        ): Intent =
            AnkoInternals.createIntent(
                context,
                WalletReceiveAmountActivity::class.java,
                arrayOf(
                    "wallet_account_id" to walletAccountId,
                    "address" to address
                )
            )
    }
}
