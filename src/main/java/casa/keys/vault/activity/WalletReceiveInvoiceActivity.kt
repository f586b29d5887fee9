/*
 * Shows a receive invoice: the address, the formatted amount and a QR code of a payment URI built
 * for the wallet account, plus buttons to copy that URI or finish with OK. onCreate fills
 * invoiceUri from app state, and showAddress, called from onResume, encodes whatever invoiceUri
 * holds at that moment. While resumed, a coroutine polls the account every POLLING_DELAY ms by
 * dispatching ForceIngestWalletAccountAction. Once a new transaction is found, it shows a snackbar
 * and finishes with OK. The isPaused flag is shared state: onPause sets it and the polling loop
 * reads it to stop.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import casa.keymaster.R as KeymasterR
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.data.toCoin
import casa.keys.vault.safeMessage
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.ForceIngestWalletAccountAction
import casa.keys.vault.redux.impl.composite.walletAccountFromId
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.ui.encodeStringToQrBitmap
import casa.keys.vault.ui.getScreenWidth
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.splitAddress
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.walletAccountComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.withAppState
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.WriterException
import java.math.BigInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.textResource
import org.joda.time.DateTimeUtils

class WalletReceiveInvoiceActivity : ReduxHorizontalTransitionActivity() {

    /**
     * Each key must match one written by intent(); a missing extra or one of another type makes
     * the cast throw on first access.
     */
    val address by lazy { intent.extras?.get("address") as String }
    val amountInSmallDenom by lazy { intent.extras?.get("amount") as BigInteger }
    /**
     * The !! throws if the short code maps to no Coin.
     */
    val coin by lazy { Coin.fromShortCode(intent.extras?.get("coin_type") as String)!! }
    val walletAccountId by lazy { intent.extras?.get("wallet_account_id") as String }
    val progressBar by lazy { find<ProgressBar>(R.id.progress_bar) }

    /**
     * Stays empty when no account matches walletAccountId or the composite is null, so the copy
     * button then copies an empty string.
     */
    private var invoiceUri: String = ""

    override fun render() {
    }

    /**
     * Written by onResume and onPause and read by the polling coroutine, which checks it both
     * after each delay and at the end of each pass.
     */
    var isPaused: Boolean = false

    companion object : LoggerCompanion(WalletReceiveInvoiceActivity::class) {

        /**
         * The amount is given in the coin's smallest unit and stored under "amount", which
         * amountInSmallDenom reads back.
         */
        fun intent(
                context: Context,
                address: String,
                amountInSatoshis: BigInteger,
                coin: Coin,
                walletAccountId: String
        ): Intent = AnkoInternals.createIntent(
                context,
                WalletReceiveInvoiceActivity::class.java,
                arrayOf(
                        "address" to address,
                        "amount" to amountInSatoshis,
                        "coin_type" to coin.shortCode,
                        "wallet_account_id" to walletAccountId
                )
        )

        /**
         * Milliseconds between two polls of the wallet account.
         */
        val POLLING_DELAY = 2000L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_receive_invoice)
        inject()
        setStatusBarColor(R.color.black)
        setupActionBarArrowOnly(this, R.color.white)
        find<TextView>(R.id.tv_toolbar_title).textResource = R.string.generated_invoice_titlecase
        find<TextView>(R.id.tv_address).text = splitAddress(address)

        withAppState { state ->
            val account = state.walletAccountFromId(walletAccountId)
            if (account != null) {
                // The number is formatted with the account's coin type, falling back to Bitcoin,
                // while the suffix comes from the coin extra.
                find<TextView>(R.id.tv_amount).text =
                    "${CurrencyFormatter.format(amountInSmallDenom, account.coinType.toCoin ?: Bitcoin)} ${coin.shortCode.uppercase()}"
                invoiceUri = Dispatcher.walletAccountComposite
                        ?.addressToInvoiceUri(address, account, amountInSmallDenom) ?: ""
            }
        }

        // Copies the invoice URI and shows it in a toast.
        onClick(R.id.btn_secondary) {
            copyToClipboard(invoiceUri, "invoice uri")
            Toast.makeText(
                    this,
                    getString(R.string.copied_uri_to_clipboard_template, invoiceUri),
                    Toast.LENGTH_SHORT
            ).show()
        }
        onClick(KeymasterR.id.btn_primary) {
            finishWithOK()
        }

    }

    override fun onResume() {
        super.onResume()
        isPaused = false
        showAddress()

        // Poll the wallet account until the screen is paused or a new transaction shows up
        coroutineScope.launch {
            while (true) {
                try {
                    logger.debug("delaying: $POLLING_DELAY" + "ms ")
                    delay(POLLING_DELAY)

                    if (isPaused) {
                        break
                    } else {
                        // dispatchSync is expected to run the action before foundNewTx is read on
                        // the next lines.
                        val action = ForceIngestWalletAccountAction(walletAccountId, true)
                        Dispatcher.instance?.dispatchSync(action)
                        logger.debug("action state: ${action.state}")
                        if (action.foundNewTx) {
                            Snackbar.make(
                                    progressBar,
                                    R.string.new_transaction_found,
                                    Snackbar.LENGTH_INDEFINITE
                            )
                                    .setAction(android.R.string.ok) { finishWithOK() }
                                    .show()
                            // Finishing waits 3000 ms so the snackbar stays readable; tapping its
                            // OK button finishes sooner.
                            delay(3000)
                            main {
                                finishWithOK()
                            }
                            // Ends polling, so no further ingest is dispatched after the screen is
                            // finishing.
                            break
                        }
                    }
                } catch (e: Exception) {
                    logger.error(e.safeMessage, e)
                }
                // Lets a pause that happened during the dispatch end the loop before waiting
                // another POLLING_DELAY.
                if (isPaused) {
                    break
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    private fun showAddress() {
        // t0 only serves the elapsed-time debug logs below.
        val t0 = DateTimeUtils.currentTimeMillis()
        logger.debug("${DateTimeUtils.currentTimeMillis() - t0} : showAddress")
        logger.debug("current address: $address")
        logger.debug("${DateTimeUtils.currentTimeMillis() - t0} : create QrCodeWriter")

        try {
            val qrCode = findViewById<ImageView>(R.id.qr_code)

            logger.debug("strToEncode:$invoiceUri")
            // The QR bitmap is sized to the screen width and set on the main thread through main.
            encodeStringToQrBitmap(invoiceUri, getScreenWidth()).let { qrBitmap ->
                main {
                    qrCode.setImageBitmap(qrBitmap)
                    logger.debug("${DateTimeUtils.currentTimeMillis() - t0} : image set")
                }
            }
        } catch (e: WriterException) {
            logger.error(e.message, e)
        } catch (e: IllegalArgumentException) {
            // An empty invoice (no account found) has nothing to encode.
            logger.error(e.message, e)
        }

        // The progress bar is hidden whether or not encoding succeeded.
        main {
            progressBar.visibility = View.GONE
        }
    }


}
