/*
 * Shows the instructions screen for a QR-based device health check. Its primary button opens a QR
 * scanner. A scanned string becomes an AirGapHealthCheckUploadAction, which is dispatched at high
 * priority while a progress dialog is shown. An observer on that action opens a success or failure
 * screen based on the action's state, and once the action is done it removes itself and dismisses
 * the dialog. When the success screen returns OK, this activity also finishes with OK, passing the
 * result back to its caller.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.AirGapHealthCheckUploadAction
import casa.keys.vault.ui.horizActivityOptions
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import kotlinx.coroutines.delay
import org.jetbrains.anko.browse
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Observer

class QRDeviceHealthCheckScanInfoActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(QRDeviceHealthCheckScanInfoActivity::class) {

        /**
         * Builds the launch intent; a null deviceType is stored as-is, and the deviceType property
         * later reads it as "keystone".
         */
        fun intent(context: Context, sigId: String, deviceType: String?) = AnkoInternals.createIntent(
                context,
                QRDeviceHealthCheckScanInfoActivity::class.java,
                arrayOf(
                        "sig_id" to sigId,
                        "device_type" to deviceType,
                )
        )
    }

    /**
     * Lazy, so the extras are read only on first use, after the activity has its intent; the cast
     * throws if "sig_id" is absent or not a String.
     */
    val sigId by lazy { intent.extras?.get("sig_id") as String }
    val deviceType by lazy { intent.extras?.get("device_type") as String? ?: "keystone" }

    /**
     * Registered as a property initializer, so it exists before the activity starts, which the
     * Activity Result API requires.
     */
    private val scanLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val resultCode = result.resultCode
        val data = result.data
        if (resultCode == Activity.RESULT_OK) {
            // An OK result with no data intent is ignored.
            if (data == null) return@registerForActivityResult

            // Only a non-null "SCAN_RESULT" string starts an upload; any other result does
            // nothing.
            data.extras?.getString("SCAN_RESULT")?.let { str ->
                logger.debug("scanned str: $str")

                val action = AirGapHealthCheckUploadAction(sigId, str)
                val dialog = showProgress(this, getString(R.string.updating_ellipse))
                // At zero, the delay branch below is skipped and cleanup runs without waiting.
                val minimumAnimationTime = 0L

                // Keeps the progress dialog up until the upload action is done, then drops the observer
                lateinit var observer: Observer
                // Declared lateinit first so the lambda can refer to itself when it unregisters.
                observer = Observer { _, _ ->
                    if (action.state is Action.State.Finished.Success) {
                        successLauncher.launch(
                            GenericSuccessActivity.intent(
                                this,
                                R.string.you_successfully_performed_a_health_check,
                                R.string.empty_string,
                                R.string.got_it,
                            )
                        )
                    } else {
                        startActivity(
                            KeystoneFailureActivity.intent(
                                this,
                                getString(R.string.oops_we_weren_t_able_to_process_that_qr_code),
                                supportLink = "https://support.example/hc/en-us/articles/4409308493709",
                                supportText = getString(R.string.read_troubleshoot_faq)
                            )
                        )
                    }
                    // Cleanup waits on isDone, so the dialog stays up through notifications that
                    // arrive before the action finishes.
                    if (action.isDone) {
                        main {
                            if (minimumAnimationTime > 0) {
                                delay(minimumAnimationTime)
                            }
                            action.deleteObserver(observer)
                            dialog.dismiss()
                        }
                    }
                }
                // The observer is attached before dispatch so that no state change made during
                // dispatch is missed.
                action.addObserver(observer)
                dispatcher.dispatchHighPriority(action)
            }
        }
    }

    /**
     * Declared after scanLauncher but used only inside its callback, which runs after
     * construction, so the initialization order is harmless.
     */
    private val successLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val resultCode = result.resultCode
        if (resultCode == Activity.RESULT_OK) {
            finishWithOK()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scan_info_generic)
        inject()

        setupForDarkBackgroundWizard()

        onClick(R.id.btn_setup_guide) {
            browse("https://support.example/hc/en-us/articles/5348946971917")
        }

        onClick(casa.keymaster.R.id.btn_primary) {
            scanLauncher.launch(
                    AnkoInternals.createIntent(this, AnimatedQRCaptureActivity::class.java, arrayOf()),
                    horizActivityOptions()
            )
        }
    }

    /**
     * Nothing is drawn from redux state here.
     */
    override fun render() {}
}
