/*
 * Shows a transaction's PSBT as a sequence of QR codes for an air-gapped signer, then hands off to
 * a scanning screen for the signed result. onCreate dispatches a fetch action keyed by the
 * transaction id. When the observed action carries a PSBT, it is converted to UR strings inside io
 * and displayed; otherwise the shared error handler runs and the screen finishes as canceled. The
 * primary button starts the scan activity through nextLauncher, and only an OK result from it
 * finishes this screen with OK.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.impl.action.AirGapPSBTFetchAction
import casa.keys.vault.toolbox.AirGapTransferUtils
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import org.jetbrains.anko.intentFor

class QRCodeSignTxActivity : AbstractAnimatedQRCodeDisplayActivity() {

    /**
     * Read lazily from the "tx_id" extra set by intent(); the non-null cast throws if the extra is
     * absent.
     */
    val txId: String by lazy { intent.extras?.get("tx_id") as String }

    /**
     * Registered as a field initializer because AndroidX result launchers must be registered
     * before the activity starts; a non-OK result leaves this screen open.
     */
    var nextLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            finishWithOK()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()

        setContentView(R.layout.activity_qr_code_sign_tx)
        setupForDarkBackgroundWizard()

        dispatchAndObserve(AirGapPSBTFetchAction(txId = txId)) { action ->
            if (!isDestroyed) {
                if (action is AirGapPSBTFetchAction && action.psbt != null) {
                    io {
                        qrCodeStrs = AirGapTransferUtils.psbtToUrs(action.psbt!!)
                        displayQrCodes()
                    }
                } else {
                    commonActionErrorHandler(action) {
                        finishWithCanceled()
                    }
                }
            }
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            nextLauncher.launch(KeystoneScanPsbtActivity.intent(this, txId), horizActivityOptions())
        }
    }

    companion object : LoggerCompanion(QRCodeSignTxActivity::class) {
        fun intent(context: Context, txId: String) =
            context.intentFor<QRCodeSignTxActivity>("tx_id" to txId)
    }
}
