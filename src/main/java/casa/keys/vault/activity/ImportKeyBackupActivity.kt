/*
 * Lets the user scan a QR code backup and import it as a key. The primary button opens
 * QrCaptureActivity for a result, and onActivityResult wraps the scanned text in an
 * ImportKeyBackupAction. It then shows a progress dialog, registers an observer on the action and
 * dispatches it at high priority. The observer turns the finished action into a success or error
 * dialog, then removes itself and dismisses the spinner on the main thread. Success restarts to
 * the home screen, while errors offer a support email or a way back.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.mobileKeyDisplayName
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.ImportKeyBackupAction
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.redux.impl.composite.deviceGroupFromId
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.inject
import casa.keys.vault.util.letAppState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.restartToHomeActivity
import casa.keys.vault.util.sendHelpEmail
import java.util.Observer
import kotlinx.coroutines.delay
import org.jetbrains.anko.find
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_CAPTURE_QR
import casa.keys.vault.REQUEST_CODE_DEFAULT

class ImportKeyBackupActivity : ReduxHorizontalTransitionActivity() {

    /**
     * Read from the intent extras on first access; the cast to String throws if the extra is
     * absent, so the activity is meant to be started through intent().
     */
    val deviceGroupId by lazy {
        intent.extras?.get("device_group_id") as String
    }

    val deviceId by lazy {
        intent.extras?.get("device_id") as String
    }

    companion object : LoggerCompanion(ImportKeyBackupActivity::class) {
        /**
         * The extra keys here must match the ones deviceGroupId and deviceId read back.
         */
        fun intent(context: Context, deviceGroupId: String, deviceId: String): Intent = AnkoInternals.createIntent(context,
                ImportKeyBackupActivity::class.java,
                arrayOf(
                        "device_group_id" to deviceGroupId,
                        "device_id" to deviceId
                )
        )
    }

    /**
     * Nothing is redrawn from store state here; import results arrive through the action observer
     * set up in onActivityResult.
     */
    override fun render() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_import_key_backup)
        inject()

        setStatusBarColor(R.color.black)

        find<ImageView>(R.id.btn_close).setOnClickListener { finish() }
        find<TextView>(R.id.tv_title).text = getString(R.string.import_qr_code_backup)
        // The instructions string holds markup, so it is parsed as HTML to show it styled.
        find<TextView>(R.id.tv_msg).text = Html.fromHtml(getString(R.string.import_qr_instructions_template))

        onClick(R.id.btn_primary) {
            // The scan comes back to onActivityResult under REQUEST_CODE_CAPTURE_QR.
            AnkoInternals.internalStartActivityForResult(this, QrCaptureActivity::class.java, REQUEST_CODE_CAPTURE_QR, arrayOf())
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_CAPTURE_QR && resultCode == Activity.RESULT_OK -> {
                // If data is null or lacks SCAN_RESULT, nothing is dispatched and the screen stays
                // as it was.
                val scannedStr = data?.extras?.getString("SCAN_RESULT")

                if(scannedStr != null) {
                    // Only the length is logged, never the scanned content.
                    logger.debug("scanned str length: ${scannedStr.length}")
                    val action = ImportKeyBackupAction(scannedStr)
                    val dialog = showProgress(this, getString(R.string.updating_ellipse))
                    val minimumAnimationTime = 0L
                    // Shows the outcome once the action finishes, then removes itself and closes the spinner
                    var observer: Observer? = null
                    // Declared as a nullable var first so the lambda can pass itself to
                    // deleteObserver.
                    observer = Observer { _, _ ->
                        when(action.state) {
                            is Action.State.Finished.Success -> {
                                // A successful action still carries a result that may be a Failure
                                // (wrong keyset or bad format), which shows the error dialog; a
                                // null result shows nothing.
                                when(action.result) {
                                    is KeyBackupAction.Result.Success -> {
                                        showSuccessScreen(action.result as KeyBackupAction.Result.Success)
                                    }

                                    is KeyBackupAction.Result.Failure -> {
                                        showErrorScreen(action.result as KeyBackupAction.Result.Failure)
                                    }
                                    null -> {}
                                }
                            }

                            is Action.State.Finished.Failure -> {
                                // A thrown failure goes to the shared handler; a Throwable that is
                                // not an Exception reaches it as null.
                                commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {}
                            }
                            else -> {}
                        }
                        // Notifications can arrive before the action is done, so cleanup waits for
                        // isDone; with minimumAnimationTime at 0 the delay is skipped.
                        if(action.isDone) {
                            main {
                                if(minimumAnimationTime > 0L) {
                                    delay(minimumAnimationTime)
                                }
                                action.deleteObserver(observer)
                                dialog.dismiss()
                            }
                        }
                    }
                    // Registered before dispatch so a completion that happens right away still
                    // reaches the observer.
                    action.addObserver(observer)
                    dispatcher.dispatchHighPriority(action)
                }
            }

            // Any result under this request code closes the screen, whatever the resultCode.
            requestCode == REQUEST_CODE_DEFAULT -> {
                finish()
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The when covers both Failure cases; Go back only closes the dialog.
     */
    internal fun showErrorScreen(result: KeyBackupAction.Result.Failure) {
        alertDialog(R.string.oops_we_weren_t_able_to_process_that_qr_code,
                when(result) {
                    KeyBackupAction.Result.Failure.WrongDeviceGroup -> R.string.could_not_find_keyset_for_qr_code
                    KeyBackupAction.Result.Failure.NotCorrectFormat -> R.string.qr_code_incorrect_format
                },
                R.string.contact_support_titlecase,
                {
                    // The user's tier is passed when app state and user exist, otherwise null.
                    sendHelpEmail(appState?.user?.tier, R.string.key_import_help)
                },
                R.string.go_back,
                {},
                R.drawable.ic_error_thin_icon
        )
    }

    /**
     * OK restarts to the home activity, leaving this import flow.
     */
    internal fun showSuccessScreen(result: KeyBackupAction.Result.Success) {
        alertDialog(R.string.key_import_successful_sentencecase,
                R.string.now_you_can_use_this_key,
                android.R.string.ok,
                {
                    restartToHomeActivity()
                })
    }

    /**
     * Falls back to the generic mobile key label when there is no app state, no group for
     * deviceGroupId, or no user tier.
     */
    private fun mobileDeviceName(): String {
        return letAppState { appState ->
            safeLet(appState.deviceGroupFromId(deviceGroupId), appState.user?.tier) { deviceGroup, userTier ->
                getString(mobileKeyDisplayName(deviceGroup.label))
            } ?: getString(R.string.mobile_key)
        } ?: getString(R.string.mobile_key)
    }
}
