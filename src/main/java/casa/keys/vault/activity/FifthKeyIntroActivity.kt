/*
 * Shows a wizard screen that, after the user confirms in a dialog, switches the device group
 * labelled "Key Shield" to the StandardKeyShield setup type. The primary button opens the dialog,
 * and its positive button runs onConfirmed. onConfirmed builds an
 * UpdateExpectedLocationsTypeAction, attaches an observer and dispatches the action with high
 * priority while a progress dialog is shown. On success the observer reads the group's new status
 * and either routes to the transfer-funds screen or closes this activity. Coming back from the
 * transfer screen also closes this activity.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UpdateExpectedLocationsTypeAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay
import casa.keys.vault.REQUEST_CODE_TRANSFER_FUNDS

class FifthKeyIntroActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(FifthKeyIntroActivity::class)

    override fun render() {}

    /**
     * Built with this activity at construction time; it is used only after a successful update, to
     * open the transfer-funds flow.
     */
    private val keysetViewRouter = KeysetViewRouter(activity = this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fifth_key_intro_activity)
        setupForDarkBackgroundWizard()

        onClick(casa.keymaster.R.id.btn_primary) {
            alertDialog(
                title = getString(R.string.confirm_fifth_key_change_title),
                message = getString(R.string.confirm_fifth_key_change_message),
                positiveButtonText = R.string.confirm_titlecase,
                onPositiveClick = {
                    onConfirmed()
                },
                negativeButtonText = R.string.cancel_titlecase,
                onNegativeClick = { }
            )
        }
    }

    /**
     * Does nothing if app state is null or no device group has the "Key Shield" label; no progress
     * dialog or action is created in that case.
     */
    private fun onConfirmed() {
        appState?.let { appState ->
            appState.deviceGroupForLabel("Key Shield")?.let { deviceGroup ->
                val action = UpdateExpectedLocationsTypeAction(deviceGroup.id, DeviceGroup.KeySetupType.StandardKeyShield)

                // Shown before dispatch and dismissed by the observer once the action is done, so
                // it covers the whole update.
                val dialog = showProgress(this, getString(R.string.updating_ellipse))
                // Attached before dispatchHighPriority, so the observer sees every state change
                // the dispatch produces.
                action.addObserver(object : Observer {

                    val minimumAnimationTime = 0L

                    override fun update(observable: Observable?, o: Any?) {
                        when (action.state) {
                            is Action.State.Finished.Success -> {
                                // Read after success, so the status reflects the new setup type; a
                                // null composite or group state gives a null status, which takes
                                // the finish branch.
                                val status = Dispatcher.keysetComposite?.deviceGroupState(deviceGroupId = deviceGroup.id)?.status
                                if (status == DeviceGroupStatus.UnRestricted.TransferRequired) {
                                    keysetViewRouter.transitionToTransferFunds(deviceGroup.id)
                                } else {
                                    finish()
                                }
                            }
                            is Action.State.Finished.Failure -> {
                                commonErrorHandler(t = (action.state as Action.State.Finished.Failure).e as? Exception)
                            }
                            else -> {}
                        }
                        // Cleanup runs whether the action succeeded or failed: it detaches this
                        // observer so later notifications are ignored, then closes the progress
                        // dialog.
                        if (action.isDone) {
                            main {
                                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                                action.deleteObserver(this)
                                dialog.dismiss()
                            }
                        }
                    }

                })
                dispatcher.dispatchHighPriority(action)
            }
        }
    }

    /**
     * Any result from the transfer-funds request, whatever its resultCode, closes this screen;
     * results for other request codes go to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_CODE_TRANSFER_FUNDS) {
            finish()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
