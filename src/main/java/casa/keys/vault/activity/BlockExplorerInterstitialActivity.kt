/*
 * Shows an interstitial before a transaction is opened in an external block explorer. It receives
 * the transaction id and the coin's short code as extras, then shows a shortened id. The primary
 * button fills the coin's explorer template with the id and starts an ACTION_VIEW intent for a
 * result. When that result comes back, the screen finishes itself. The copy button puts the full
 * id on the clipboard and confirms with a toast.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.data.Coin
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.util.copyToClipboard
import casa.keys.vault.util.onClick

import java.text.MessageFormat

import org.jetbrains.anko.find
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class BlockExplorerInterstitialActivity : HorizontalTransitionActivity() {
    val txId: String by lazy {
        intent.extras?.get("tx_id") as String
    }

    val coin: Coin by lazy {
        // The short code written by intent() is turned back into a Coin here. The !! throws if
        // fromShortCode returns null for it.
        Coin.fromShortCode(intent.extras?.get("coin_type") as String)!!
    }

    private val txIdView: TextView by lazy {
        find<TextView>(R.id.tv_txid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_block_explorer_interstitial)
        setupActionBarArrowOnlyNoTitle()

        // The id must be at least 10 characters long, or substring throws. A 64-character id, for
        // example, is shown as its first 10 and last 10 characters joined by "...", which is 23
        // characters.
        val firstPart = txId.substring(0, 10)
        val lastPart = txId.substring(txId.length - 10)
        txIdView.text = "$firstPart...$lastPart"

        onClick(R.id.btn_secondary) {
            finish()
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            Intent(Intent.ACTION_VIEW).apply {
                // MessageFormat puts txId in place of any {0} placeholder in the coin's template.
                data = Uri.parse(MessageFormat.format(coin.blockExplorerTemplate, txId))
            }.also {
                startActivityForResult(it, REQUEST_CODE_DEFAULT)
            }
        }

        onClick(R.id.btn_copy) {
            copyToClipboard(txId, "txid")
            Toast.makeText(
                this,
                getString(R.string.tx_id_copied_msg_template, txId),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Close this screen once the user comes back from the block explorer
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The screen closes whatever resultCode the explorer returns, including a cancel.
        if (requestCode == REQUEST_CODE_DEFAULT) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object : LoggerCompanion(BlockExplorerInterstitialActivity::class) {
        fun intent(context: Context, txId: String, coin: Coin): Intent =
            context.intentFor<BlockExplorerInterstitialActivity>(
                "tx_id" to txId,
                "coin_type" to coin.shortCode
            )
    }
}
