/*
 * Handles the case where no key backup is found for a device group. The user can scan a backup QR
 * code, export one, or leave with RESULT_SAVE_BACKUP. A scanned string goes into a
 * VerifyKeyBackupAction that is dispatched at high priority. A progress dialog and an Observer
 * wait for that action to finish, then the result opens a success or failure screen. Returning
 * from the export or success screens finishes this activity.
 */
package casa.keys.vault.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.KeyBackupAction
import casa.keys.vault.redux.impl.action.VerifyKeyBackupAction
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.finishWith
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import casa.keys.vault.util.withAppState
import kotlinx.coroutines.delay
import org.jetbrains.anko.internals.AnkoInternals
import java.util.Observer
import casa.keys.vault.REQUEST_CODE_CAPTURE_QR
import casa.keys.vault.REQUEST_CODE_DEFAULT
import casa.keys.vault.REQUEST_EXPORT_QR_CODE
import casa.keys.vault.RESULT_SAVE_BACKUP

class BackupNotFoundActivity : ReduxBaseActivity() {

    companion object : LoggerCompanion(BackupNotFoundActivity::class) {
        /**
         * Builds the start intent with both ids as extras; the lazy properties below read these
         * keys back.
         */
        fun intent(context: Context, deviceGroupId: String, deviceId: String): Intent {
            return AnkoInternals.createIntent(context, BackupNotFoundActivity::class.java, arrayOf(
                    "device_group_id" to deviceGroupId,
                    "device_id" to deviceId
            ))
        }
    }

    /**
     * Reads the extra the first time it is used, after the intent exists; if the extra is missing,
     * the cast to String throws.
     */
    internal val deviceGroupId: String by lazy {
        intent.extras?.get("device_group_id") as String
    }

    private val deviceId: String by lazy {
        intent.extras?.get("device_id") as String
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_backup_not_found)
        setupForDarkBackgroundWizard()
    }

    override fun render() = withAppState {
        onClick(casa.keymaster.R.id.btn_primary) {
            AnkoInternals.internalStartActivityForResult(this@BackupNotFoundActivity,
                    QrCaptureActivity::class.java, REQUEST_CODE_CAPTURE_QR, arrayOf())
        }
        // Ends this activity with RESULT_SAVE_BACKUP so the caller can choose another way to save
        // the backup.
        onClick(R.id.btn_secondary) { finishWith(RESULT_SAVE_BACKUP) }
        onClick(R.id.btn_export_qr) {
            horizStartActivityForResult(
                    intent = ExportKeyBackupActivity.intent(this@BackupNotFoundActivity, deviceGroupId),
                    requestCode = REQUEST_EXPORT_QR_CODE
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The export screen and the success screen both end this flow, whatever their result
            // code.
            REQUEST_EXPORT_QR_CODE, REQUEST_CODE_DEFAULT -> finish()
            REQUEST_CODE_CAPTURE_QR -> {
                // A cancelled scan, or one with no data, leaves the user on this screen.
                if (resultCode != RESULT_OK || data == null) {
                    return
                }
                val scannedStr = data.extras?.getString("SCAN_RESULT") ?: return
                // Only the length is logged, so the backup contents stay out of the logs.
                logger.debug("scanned str length: ${scannedStr.length}")

                val action = VerifyKeyBackupAction(importStr = scannedStr,
                        currentDeviceGroupId = deviceGroupId,
                        deviceId = deviceId
                )
                val minimumAnimationTime = 0L
                val dialog = showProgress(this, message = getString(R.string.updating_ellipse))
                // Create an observer to take action on action results
                lateinit var observer: Observer
                // The action notifies this observer on each state change, so it checks both for a
                // finished state and for isDone.
                observer = Observer { _, _ ->
                    if (action.state is Action.State.Finished.Success) {
                        val result = action.result
                        // A successful action can still hold a Failure result, for example a
                        // backup that fails verification; this is shown on the failure screen.
                        if (result is KeyBackupAction.Result.Success) {
                            showSuccessScreen(result)
                        } else if (result is KeyBackupAction.Result.Failure) {
                            showErrorScreen(result)
                        }
                    } else if (action.state is Action.State.Finished.Failure) {
                        // A failed action means processing itself threw; the message is logged and
                        // the exception goes to the shared error handler.
                        logger.error("Failed to process QR code: {}", (action.state as? Action.State.Finished.Failure)
                                ?.e?.message)
                        commonErrorHandler((action.state as? Action.State.Finished.Failure)?.e as? Exception) {
                        }
                    }
                    // Once the action is done, the observer removes itself and the dialog is
                    // closed on the main thread, so neither outlives the action.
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
                // The observer is registered before dispatch so that no state change is missed.
                action.addObserver(observer)
                dispatcher.dispatchHighPriority(action)
            }
        }
    }

    internal fun showErrorScreen(result: KeyBackupAction.Result.Failure) {
        // Started without a request code, so this activity stays open beneath the failure screen.
        startActivity(BackupQRCodeFailureActivity.intent(this, result, true))
    }

    internal fun showSuccessScreen(result: KeyBackupAction.Result.Success) {
        // Started with REQUEST_CODE_DEFAULT, so onActivityResult finishes this activity when the
        // success screen returns.
        horizStartActivityForResult(
                intent = BackupQRCodeSuccessActivity.intent(this, true),
                requestCode = REQUEST_CODE_DEFAULT
        )
    }
}
