/*
 * Explains the recovery photo step and, on Continue, opens a selfie camera screen for a result.
 * When the capture succeeds, the returned file path is wrapped in a SaveRecoveryPhotoAction, a
 * progress dialog is shown and the action is dispatched at high priority. An Observer on the
 * action finishes this screen with OK on success and passes any other state to the common error
 * handler. Once the action is done, the observer detaches itself and dismisses the dialog on the
 * main thread.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import casa.keys.vault.Application
import casa.keys.vault.R
import casa.keys.vault.Repository
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.SaveRecoveryPhotoAction
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.inject
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import kotlinx.coroutines.delay
import org.jetbrains.anko.intentFor
import java.util.Observable
import java.util.Observer
import javax.inject.Inject
import casa.keys.vault.REQUEST_CAMERA_CAPTURE

class PhotoVerificationSetupInfoActivity : ReduxHorizontalTransitionActivity() {

    override fun render() {

    }

    @Inject
    lateinit var repository: Repository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inject()
        setContentView(R.layout.activity_photo_verification_setup_info)
        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_help) {
            startActivity(SimpleInfoActivity.intent(this, R.layout.activity_secure_photo_info))
        }
        onClick(casa.keymaster.R.id.btn_continue) {
            horizStartActivityForResult(
                intentFor<SelfieCameraCaptureActivity>(),
                REQUEST_CAMERA_CAPTURE
            )
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        when(requestCode) {
            REQUEST_CAMERA_CAPTURE -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The capture screen returns the file path as a string extra; if it is
                    // missing, only an error is logged and this screen stays open.
                    val uri = data?.extras?.getString("picture_file_path")
                    if (uri != null) {
                        val action = SaveRecoveryPhotoAction(uri)
                        val di = showProgress(this, getString(R.string.updating_ellipse))
                        // With zero, the delay branch below is skipped, so the dialog closes as
                        // soon as the action is done.
                        val minimumAnimationTime = 0L
                        // Declared lateinit before assignment so that the object can refer to
                        // itself when removing itself from the action.
                        lateinit var observer: Observer
                        observer = object : Observer {
                            override fun update(
                                o: Observable?,
                                arg: Any?
                            ) {
                                // Inside with(action), state and isDone are read from the action,
                                // not from the activity.
                                with(action) {
                                    if (state is Action.State.Finished.Success) {
                                        (application as Application).trackMixPanelEvent(
                                            "Recovery Key Set up"
                                        )
                                        (application as Application)
                                            .trackBranchEvent("device.recoveryKeySetUp")
                                        finishWithOK()
                                    } else {
                                        // This runs on every update whose state is not Success,
                                        // with finishWithCanceled as the callback.
                                        commonActionErrorHandler(action) {
                                            finishWithCanceled()
                                        }
                                    }
                                    if (isDone) {
                                        main {
                                            if (minimumAnimationTime > 0) {
                                                delay(minimumAnimationTime)
                                            }
                                            action.deleteObserver(observer)
                                            di.dismiss()
                                        }
                                    }
                                }
                            }
                        }
                        // The observer is added before dispatch so that no state change from the
                        // action is missed.
                        action.addObserver(observer)
                        dispatcher.dispatchHighPriority(action)
                    } else {
                        logger.error("no picture file path")
                    }
                } else {
                    // A cancelled or failed capture falls through to the default handling and
                    // leaves this screen open.
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
