/*
 * Info step before signing a transaction with a hardware device. Continue posts a signature
 * request and, on success, opens the signing progress screen, while the secondary button opens QR
 * code signing instead. Both screens go through one result launcher, and an OK from either
 * finishes this screen with OK. render() shows the QR option only when the current transaction
 * state reports a QR device able to sign.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.activity.result.contract.ActivityResultContracts

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.transactionComposite

import javax.inject.Inject

import org.jetbrains.anko.intentFor

class HWSignInfoActivity: ReduxHorizontalTransitionActivity() {

    companion object: LoggerCompanion(HWSignInfoActivity::class) {
        fun intent(context: Context, txId: String, signingUserId: String?) = context.intentFor<HWSignInfoActivity>(
                "tx_id" to txId,
                "signing_user_id" to signingUserId)
    }

    @Inject
    lateinit var repository: Repository

    /**
     * Cast to non-null String, so callers must pass tx_id; signingUserId may be null.
     */
    val txId by lazy { intent.extras?.get("tx_id") as String }
    val signingUserId by lazy { intent.extras?.get("signing_user_id") as String? }

    private val btnSecondary by lazy { findViewById<Button>(R.id.btn_secondary) }

    /**
     * Registered in a field initializer so it exists before the activity starts; results other
     * than RESULT_OK leave this screen open.
     */
    internal val codeSignLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) finishWithOK()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_hw_sign_info)
        setupForDarkBackgroundWizard()

        findViewById<Button>(casa.keymaster.R.id.btn_continue).setOnClickListener {
            val di = showProgress(this, getString(R.string.sending_ellipse))
            // The progress dialog is dismissed in both callbacks before any further screen or
            // dialog appears.
            repository.postSigRequest(txId, signingUserId, { sig ->
                logger.debug("signature request created")
                di.dismiss()
                codeSignLauncher.launch(HWSignProgressActivity.intent(this, sig.id, txId, sig.link),
                        horizActivityOptions())

            }, {
                logger.error("signature request failure", it)
                di.dismiss()
                // A 404 is treated as missing permission to request signatures, and the dialog's
                // OK finishes with a canceled result; every other error goes to the shared
                // handler.
                if (it is Repository.NetworkError && it.code == 404) alertDialog(R.string.permission_denied,
                        R.string.dont_have_req_sig_perm, android.R.string.ok, { finishWithCanceled() }) else commonErrorHandler(it)
            })
        }
        btnSecondary.setOnClickListener {
            codeSignLauncher.launch(
                    QRCodeSignTxInfoActivity.intent(this, txId), horizActivityOptions())
        }
    }

    override fun render() {
        // A null transaction composite makes the comparison with true fail, so the button is
        // hidden.
        btnSecondary.visibility =
                if (Dispatcher.transactionComposite?.hasQRDeviceAvailableToSign(txId) == true) View.VISIBLE
                else View.GONE
    }
}
