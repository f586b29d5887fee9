/*
 * Shows the progress of a pending signing request for one transaction. A background load fetches
 * the transaction and its signable form, then fills in the amount, the destination and an optional
 * change output on the main thread. A SignaturePoller is built in onCreate and started and stopped
 * with onResume and onPause, so onCreate must run before those hooks. The poller can update the
 * signing link, which the retry button uses and which is saved across recreation. Pressing back
 * dispatches a delete of the loaded transaction stub and goes home.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.SafeStore
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.safeMessage
import casa.keys.vault.getTransaction
import casa.keys.vault.getTxToSign
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.CurrencyFormatter
import casa.keys.vault.toolbox.SignaturePoller
import casa.keys.vault.ui.showProgress
import casa.keys.vault.ui.showSingleButtonInfoBottomSheet
import casa.keys.vault.ui.splitAddress
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToHomeActivity
import casa.keys.vault.util.withAppState
import com.google.android.material.snackbar.Snackbar
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.supervisorScope
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.setTextResource
import org.jetbrains.anko.share
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class HWSignProgressActivity : ReduxBaseActivity() {

    companion object {
        val logger: Logger = LoggerFactory.getLogger(HWSignProgressActivity::class.java)

        /**
         * The extra keys must match the ones read by the sigId and txId lazies and by the link
         * lookup in onCreate; link may be null.
         */
        fun intent(context: Context, sigId: String, txId: String, link: String?): Intent =
                AnkoInternals.createIntent(context, HWSignProgressActivity::class.java,
                        arrayOf("sig_id" to sigId, "tx_id" to txId, "link" to link))
    }

    /**
     * Read on first access; the cast throws if the extra is missing.
     */
    val sigId: String by lazy {
        intent.extras?.get("sig_id") as String
    }

    val txId: String by lazy {
        intent.extras?.get("tx_id") as String
    }

    @Inject
    lateinit var repository: Repository

    @Inject
    lateinit var safeStore: SafeStore

    /**
     * Assigned in onCreate, which must run before onResume and onPause touch it.
     */
    lateinit var sigPoller: SignaturePoller

    /**
     * Taken from saved state or the launch intent, then replaced by any link the poller reports.
     */
    var link: String? = null

    /**
     * Stays null until the background load succeeds, so a back press before that skips the delete.
     */
    var txStub: CasaTx.TxStub? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setStatusBarColor(R.color.black)
        setContentView(R.layout.activity_hw_sign_progress)

        // Saved state wins because the poller may have changed the link after launch.
        link = savedInstanceState?.getString("link") ?: intent.extras?.get("link") as String?

        io {
            try {
                val asyncTransaction = supervisorScope { async { repository.getTransaction(txId) } }

                val txToSign = repository.getTxToSign(txId)

                // Awaiting rethrows any failure of the fetch, which the catch below logs.
                val transaction = asyncTransaction.await()
                txStub = transaction.stub
                // Defaults to Bitcoin; the matching account's short code replaces it only when
                // Coin.fromShortCode resolves it.
                var coinType: Coin = Bitcoin
                withAppState { appState ->
                    appState.walletAccounts
                            ?.firstOrNull { it.id == transaction.walletAccountId }
                            ?.let { account ->
                                coinType = Coin.fromShortCode(account.coinType) ?: coinType
                            }
                }

                main {
                    // The first output is shown as the destination; with no outputs, the amount
                    // and address keep their layout defaults.
                    safeLet(txToSign.tx.outputs?.firstOrNull()) { logicalAddress ->
                        find<TextView>(R.id.amount).text = getString(R.string.amount_with_label,
                                CurrencyFormatter.format(transaction.total.toBigInteger().abs(), coinType),
                                coinType.shortCode
                        )
                        find<TextView>(R.id.destination_address).text = splitAddress(logicalAddress.address)
                    }

                    // if there is change then there is an output after the receive
                    if (transaction.recoveryWalletAccountId == null) {
                        val changeOutput = txToSign.tx.outputs?.getOrNull(1)
                        if (changeOutput != null) {
                            find<TextView>(R.id.change_address).text = splitAddress(changeOutput.address)
                            find<TextView>(R.id.tv_change_amount).text = getString(
                                    R.string.amount_with_label,
                                    CurrencyFormatter.format(changeOutput.value.abs(), coinType),
                                    coinType.shortCode)
                        } else {
                            hideChange()
                        }
                    } else {
                        hideChange()
                    }
                }
            } catch (exception: Exception) {
                // A failed load is only logged, so the screen keeps its defaults and txStub may
                // stay null.
                logger.error(exception.safeMessage, exception)
            }
        }

        // A report without a link keeps the last known one; the activity closes with OK once
        // signed data arrives.
        sigPoller = SignaturePoller(sigId, repository, { sig ->
            link = sig.link ?: link
            if (sig.signedData != null) {
                finishWithOK()
            }
        }, { e ->
            logger.error(e.message, e)
        })

        // The first tap resends the email and, when a link is known, rebinds the button so that
        // later taps share the link instead. With no link, every tap resends.
        findViewById<View>(R.id.btn_retry).setOnClickListener { btn ->
            btn as Button
            link?.let { link ->
                btn.setTextResource(R.string.send_signing_link_titlecase)
                btn.setOnClickListener {
                    share(link, getString(R.string.signing_link_titlecase))
                    Toast.makeText(this@HWSignProgressActivity, R.string.share_link_and_open_on_comp, Toast.LENGTH_LONG).show()
                }
            }

            repository.resendHWSigEmail(sigId, { _ ->
                Snackbar.make(btn, R.string.email_sent, Snackbar.LENGTH_SHORT).show()
            }, { e ->
                Snackbar.make(btn, getString(R.string.could_not_send_email), Snackbar.LENGTH_SHORT).show()
            })
        }

        onClick(R.id.tv_info_msg) {
            showSingleButtonInfoBottomSheet(R.layout.dialog_hw_change_info)
        }
    }

    override fun render() {

    }

    /**
     * Hides both change fields and their label together, so no part of the change section is left
     * showing.
     */
    fun hideChange() {
        find<TextView>(R.id.change_address).visibility = View.GONE
        find<TextView>(R.id.tv_change_amount).visibility = View.GONE
        find<ViewGroup>(R.id.vg_change_info_label).visibility = View.GONE
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the link that the poller may have updated, which onCreate reads first when the
        // activity is recreated.
        outState.putString("link", link)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        sigPoller.start()
    }

    override fun onPause() {
        super.onPause()
        sigPoller.stop()
    }

    override fun onBackPressed() {
        val stub = txStub
        if (stub != null) {
            val delete = DeleteTransactionAction(stub)
            val di = showProgress(this, getString(R.string.updating_ellipse))
            // At zero the delay below is skipped, and the dialog closes as soon as the delete is
            // done.
            val minimumAnimationTime = 0L
            // dismiss the progress dialog once the delete action has finished
            delete.addObserver(object : Observer {
                // Called on every update, but acts only once the delete is done; it removes itself
                // so that the dialog is dismissed once.
                override fun update(o: Observable?, arg: Any?) {
                    if (delete.isDone) {
                        main {
                            if (minimumAnimationTime > 0L) delay(minimumAnimationTime)
                            delete.deleteObserver(this)
                            di.dismiss()
                        }
                    }
                }
            })
            dispatcher.dispatchHighPriority(delete)
        }
        // Goes home at once without waiting for the delete, and runs even when there is no stub to
        // delete.
        restartToHomeActivity()
    }

}
