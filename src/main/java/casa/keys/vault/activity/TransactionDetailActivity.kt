/*
 * Shows one transaction's details: a title from its direction, date parts, the amount, a
 * tap-to-copy tx id and address, a memo that can be added or edited in a Compose dialog, and a
 * button that opens the coin's block explorer. The transaction arrives as JSON in the launch
 * intent, built by the companion intent(), together with the coin's short code. render() reads
 * currentTx(), which prefers modifiedTx over the launch stub. modifiedTx is replaced after a
 * successful memo update or by a parsed result in onActivityResult. The memo dialog is driven by a
 * Compose state flag that the click listeners set.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.dateToParts
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.Coin
import casa.keys.vault.safeMessage
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateTransactionMemoAction
import casa.keys.vault.safeLet
import casa.keys.vault.toolbox.JsonParser
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.components.transactions.send.MemoEntryDialog
import casa.keys.vault.ui.splitAddress
import casa.keys.vault.ui.splitTxId
import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.balanceComposite
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.openHelpScreen

import java.text.MessageFormat

import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_DEFAULT

class TransactionDetailActivity : ReduxHorizontalTransitionActivity() {

    val tvTitle: TextView by lazy { findViewById<TextView>(casa.keymaster.R.id.tv_title) }
    val tvAmount: TextView by lazy { findViewById<TextView>(R.id.tv_amount) }
    val tvTxId: TextView by lazy { findViewById<TextView>(R.id.tv_tx_id) }
    val tvAddr: TextView by lazy { findViewById<TextView>(R.id.tv_addr) }
    val tvAddrLabel: TextView by lazy { findViewById<TextView>(R.id.tv_addr_label) }
    val tvAddrContainer: View by lazy { findViewById<View>(R.id.tv_addr_container) }
    val btnPrimary: Button by lazy { findViewById<Button>(casa.keymaster.R.id.btn_primary) }
    val tvMemo: TextView by lazy { findViewById<TextView>(R.id.tv_memo) }
    val btnAddMemo: Button by lazy { findViewById<Button>(R.id.btn_add) }
    val composeContainer: ComposeView by lazy { findViewById<ComposeView>(R.id.compose_view) }
    val progressBar: ProgressBar by lazy { findViewById<ProgressBar>(R.id.progress_bar) }
    /**
     * Parsed once on first access from the "transaction" extra; when that extra is absent the
     * outer cast of null throws.
     */
    val tx: CasaTx.TxStub by lazy {
        intent.getStringExtra("transaction")
            ?.let { parser.deserialize(it, CasaTx.TxStub::class) as CasaTx.TxStub } as CasaTx.TxStub
    }
    val coin: Coin by lazy {
        // A short code for which fromShortCode returns null falls back to Bitcoin; when the
        // "coin_type" extra is absent, the cast of null to String throws.
        Coin.fromShortCode(intent.extras?.get("coin_type") as String) ?: Bitcoin
    }
    /**
     * When set, this replaces tx for what render() reads through currentTx().
     */
    var modifiedTx: CasaTx.TxStub? = null
    /**
     * Compose state, so the content set in render() recomposes whenever a listener or the dialog
     * callbacks change it.
     */
    var isMemoDialogShowing: MutableState<Boolean> = mutableStateOf(false)

    companion object : LoggerCompanion(TransactionDetailActivity::class) {
        // The extra keys here must match the ones the tx and coin fields read.
        fun intent(context: Context, tx: CasaTx.TxStub, coin: Coin): Intent {
            return AnkoInternals.createIntent(
                context,
                TransactionDetailActivity::class.java,
                arrayOf("transaction" to JsonParser.serialize(tx), "coin_type" to coin.shortCode)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_transaction_detail)

        inject()

        onClick(R.id.iv_arrow) {
            finish()
        }
    }

    override fun render() {
        val stub = currentTx()
        // The sent or received string, a space, then the coin short code, chosen by stub.isSend.
        tvTitle.text = "${getString(if (stub.isSend) R.string.sent_titlecase else R.string.received_titlecase)} ${coin.shortCode}"
        // The destination address row appears only for sends.
        tvAddrContainer.visibility = if (stub.isSend) View.VISIBLE else View.GONE

        // The date, the wallet account id and the address below come from the launch tx, not from
        // currentTx(), so a replacement stub does not change them.
        val dateTimeComponents = dateToParts(tx.updatedAt)

        findViewById<TextView>(R.id.tv_month).text = dateTimeComponents.month
        findViewById<TextView>(R.id.tv_day_of_month).text = dateTimeComponents.dayOfMonth
        findViewById<TextView>(R.id.tv_year).text = dateTimeComponents.year
        findViewById<TextView>(R.id.tv_time).text = dateTimeComponents.timeOfDay

        // When balanceComposite is null, the whole expression is null and the amount view is left
        // empty.
        tvAmount.text = Dispatcher.balanceComposite
            ?.hideAwareBalanceDisplayByWalletAccountId(
                stub.displayAmt,
                tx.walletAccountId
            )


        // With a null txId the text becomes null and no copy listener is attached; otherwise the
        // listener is set before the split id is returned as the text.
        tvTxId.text = stub.txId?.let { txId ->
            tvTxId.setOnClickListener {
                copyToClipboard(txId, "txid")
                val message = getString(R.string.tx_id_copied_msg_template, txId)
            Toast.makeText(this@TransactionDetailActivity, message, Toast.LENGTH_SHORT).show()
            }

            splitTxId(txId)
        }

        tvAddr.text = splitAddress(tx.toAddress)
        tvAddr.setOnClickListener {
            copyToClipboard(tx.toAddress, "address")
            val message = getString(R.string.address_copied_msg_template, tx.toAddress)
            Toast.makeText(this@TransactionDetailActivity, message, Toast.LENGTH_SHORT).show()
        }

        // With a memo, the add button is hidden and a tap or long press on the memo opens the
        // dialog; without one, the add button opens it.
        tvMemo.text = stub.memoComposite
        if (stub.memoComposite != null) {
            btnAddMemo.visibility = View.GONE
            tvMemo.setOnLongClickListener {
                isMemoDialogShowing.value = true
                true
            }
            tvMemo.setOnClickListener {
                isMemoDialogShowing.value = true
            }
        } else {
            btnAddMemo.visibility = View.VISIBLE
        }

        btnPrimary.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            // MessageFormat fills the coin's explorer template with stub.txId, and the result is
            // opened as a VIEW intent.
            intent.data = Uri.parse(MessageFormat.format(coin.blockExplorerTemplate, stub.txId))
            startActivityForResult(intent, REQUEST_CODE_DEFAULT)
        }
        btnAddMemo.setOnClickListener {
            isMemoDialogShowing.value = true
        }
        // This replaces the Compose content on each render; the dialog is composed only while the
        // flag is true, and dismissing or confirming it clears the flag.
        composeContainer.setContent {
            if (isMemoDialogShowing.value) {
                CasaTheme {
                    MemoEntryDialog(
                        { isMemoDialogShowing.value = false },
                        { new -> handleUpdateMemo(new); isMemoDialogShowing.value = false }
                    )
                }
            }
        }
    }

    private fun handleUpdateMemo(memo: String) {
        // Shows the progress bar, then dispatches the memo update for tx.id and observes the
        // outcome.
        safeLet(tx.id, memo) { id, memo ->
            progressBar.visibility = View.VISIBLE
            // On Finished.Success the action's updatedTx, if present, becomes modifiedTx. Any
            // other state shows the generic error. The progress bar is hidden in both cases, and
            // render() is not called here.
            dispatcher.dispatchAndObserve(UpdateTransactionMemoAction(id, memo)) { attempt ->
                if (attempt.state is Action.State.Finished.Success) {
                    (attempt as? UpdateTransactionMemoAction)?.updatedTx?.let { modifiedTx = it }
                } else {
                    showUnknownError()
                }
                progressBar.visibility = View.GONE
            }
        }
    }

    fun showUnknownError() {
        // Generic error dialog: the support button opens the help screen, and cancel sets
        // RESULT_CANCELED and closes the screen.
        alertDialog(
            R.string.error_generic_title,
            R.string.error_generic_msg,
            R.string.contact_casa_support,
            { openHelpScreen() },
            R.string.cancel_camelcase,
            {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()

        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only REQUEST_CODE_DEFAULT with RESULT_OK and a "transaction" extra replaces modifiedTx
        // and redraws. A parse failure is logged and the current display is kept.
        if (requestCode == REQUEST_CODE_DEFAULT && resultCode == RESULT_OK) {
            data?.getStringExtra("transaction")
                ?.let {
                    try {
                        modifiedTx = JsonParser.deserialize(it, CasaTx.TxStub::class) as CasaTx.TxStub
                        render()
                    } catch (e: Exception) {
                        logger.error(e.safeMessage, e)
                    }
                }
        } else {
            // Any other request code, or a non-OK result, goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun currentTx(): CasaTx.TxStub = modifiedTx ?: tx
}
