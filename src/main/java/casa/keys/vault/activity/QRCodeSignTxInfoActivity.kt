/*
 * Explains QR-code signing before it begins and passes its outcome back to the caller. The primary
 * button starts QRCodeSignTxActivity for a result under REQUEST_CODE_DEFAULT. The setup guide
 * button opens a help page in the browser. When that request returns, onActivityResult finishes
 * this screen with the same result code, so the caller receives the signing screen's OK or
 * canceled outcome.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.util.finishWith
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import javax.inject.Inject
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor
import casa.keys.vault.REQUEST_CODE_DEFAULT

class QRCodeSignTxInfoActivity : ReduxHorizontalTransitionActivity() {
    @Inject
    lateinit var repository: Repository

    /**
     * Read lazily from the "tx_id" extra; the non-null cast throws if it is missing.
     */
    val txId: String by lazy { intent.extras?.get("tx_id") as String }

    /**
     * No store state drives this screen, so render does nothing.
     */
    override fun render() {
        // ignore
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_qr_code_sign_tx_info)
        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_primary) {
            horizStartActivityForResult(QRCodeSignTxActivity.intent(this, txId), REQUEST_CODE_DEFAULT)
        }
        onClick(R.id.btn_setup_guide) {
            browse("https://support.example/hc/en-us/articles/5348946971917")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_DEFAULT) {
            // Pass the signing result along
            finishWith(resultCode)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object : LoggerCompanion(QRCodeSignTxInfoActivity::class) {
        fun intent(context: Context, txId: String) =
            context.intentFor<QRCodeSignTxInfoActivity>("tx_id" to txId)
    }
}
