/*
 * Lets the user scan a signed PSBT as a QR code and upload it for the transaction id passed in the
 * intent. The primary button opens the animated QR capture screen, and its returned SCAN_RESULT
 * string is wrapped in an upload action. That action is dispatched at high priority and watched by
 * an observer while a progress dialog shows. On success the generic success screen opens through
 * successLauncher, whose OK result finishes this activity with OK; otherwise the failure screen
 * opens with a help link.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.AirGapPSBTSigUploadAction
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.ui.setupActionBarArrowOnly
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import com.jaeger.library.StatusBarUtil
import java.util.Observer
import kotlinx.coroutines.delay
import org.jetbrains.anko.browse
import org.jetbrains.anko.intentFor

class KeystoneScanPsbtActivity : ReduxHorizontalTransitionActivity() {

    /**
     * Read lazily, on the first upload; if the extra is missing, the cast to String throws.
     */
    val txId by lazy { intent.extras?.get("tx_id") as String }

    private val scanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // A cancelled scan or a result without the SCAN_RESULT extra does nothing: no
                // action is built and no dialog is shown.
                result.data?.extras?.getString("SCAN_RESULT")?.let { str ->
                    logger.debug("scanned str: $str")
                    val action = AirGapPSBTSigUploadAction(txId, str)
                    val dialog = showProgress(this, getString(R.string.updating_ellipse))
                    val minimumAnimationTime = 0L
                    // The observer is declared as lateinit so its own body can pass itself to
                    // deleteObserver once the action is done.
                    lateinit var observer: Observer
                    // The observer can fire on each state change of the action, and each call
                    // checks whether the state is Success to choose a screen.
                    observer = Observer { _, _ ->
                        if (action.state is Action.State.Finished.Success) {
                            successLauncher.launch(GenericSuccessActivity.intent(
                                this,
                                R.string.empty_string,
                                R.string.you_successfully_signed_this_transaction,
                                R.string.got_it
                            ))
                        } else {
                            startActivity(KeystoneFailureActivity.intent(
                                this,
                                getString(R.string.oops_we_weren_t_able_to_process_that_qr_code),
                                supportLink = "https://help.vault.example/hc/en-us/articles/4409312490893",
                                supportText = getString(R.string.read_troubleshoot_faq),
                            ))
                        }
                        // Once the upload is done, stop observing and dismiss the progress dialog
                        if (action.isDone) {
                            // Observer callbacks may not run on the main thread, so the delay and
                            // the dialog dismissal are posted to main.
                            main {
                                if (minimumAnimationTime > 0L) {
                                    delay(minimumAnimationTime)
                                }
                                // Removing the observer here stops later notifications from
                                // opening further success or failure screens.
                                action.deleteObserver(observer)
                                dialog.dismiss()
                            }
                        }
                    }
                    // The observer is attached before dispatch so that no state change from the
                    // dispatched action is missed.
                    action.addObserver(observer)
                    dispatcher.dispatchHighPriority(action)
                }
            }
        }

    /**
     * Only an OK result from the success screen closes this activity; any other result leaves the
     * user on the scan info screen.
     */
    internal val successLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            finishWithOK()
        }
    }

    companion object : LoggerCompanion(KeystoneScanPsbtActivity::class) {
        fun intent(context: Context, txId: String) =
            context.intentFor<KeystoneScanPsbtActivity>("tx_id" to txId)
    }

    override fun render() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan_info_generic)
        inject()
        StatusBarUtil.setColorNoTranslucent(this, ContextCompat.getColor(this, R.color.blueish_grey))
        setupActionBarArrowOnly(this, R.color.black)
        onClick(R.id.btn_setup_guide) {
            browse("https://help.vault.example/hc/en-us/articles/5348946971917")
        }
        // The button id comes from another module's R class, casa.keymaster.R.
        onClick(casa.keymaster.R.id.btn_primary) {
            scanLauncher.launch(
                intentFor<AnimatedQRCaptureActivity>(),
                horizActivityOptions()
            )
        }
    }
}
