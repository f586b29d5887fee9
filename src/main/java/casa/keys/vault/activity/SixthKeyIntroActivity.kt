/*
 * A wizard step that, after the user confirms a dialog, switches the device group labelled "Key
 * Shield" to the SixthKeyKeyShield setup type. onConfirmed builds the update action, shows a
 * progress dialog and registers an observer on the action before dispatching it. When the action
 * succeeds, the observer reads the group again from the dispatcher's state and routes to that key.
 * When it fails, it passes the error to the shared handler. Once the action is done, the observer
 * removes itself and dismisses the progress dialog.
 */
package casa.keys.vault.activity

import android.content.Intent
import android.os.Bundle
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateExpectedLocationsTypeAction
import casa.keys.vault.redux.impl.composite.deviceGroupForLabel
import casa.keys.vault.router.KeysetViewRouter
import casa.keys.vault.safeLet
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.onClick
import casa.keys.vault.util.setupForDarkBackgroundWizard
import java.util.Observer
import kotlinx.coroutines.delay
import casa.keys.vault.REQUEST_CODE_LINK_NEW_INTRO

class SixthKeyIntroActivity : ReduxHorizontalTransitionActivity() {

    companion object : LoggerCompanion(SixthKeyIntroActivity::class)

    private val keysetViewRouter = KeysetViewRouter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sixth_key_intro_activity)
        setupForDarkBackgroundWizard()

        /**
         * Nothing changes until the dialog's confirm button is pressed; cancel only closes the
         * dialog.
         */
        onClick(casa.keymaster.R.id.btn_primary) {
            alertDialog(
                title = getString(R.string.confirm_sixth_key_change_title),
                message = getString(R.string.confirm_sixth_key_change_message),
                positiveButtonText = R.string.confirm_titlecase,
                onPositiveClick = { onConfirmed() },
                negativeButtonText = R.string.cancel_titlecase,
                onNegativeClick = {}
            )
        }
    }

    override fun render() {
    }

    /**
     * If there is no app state or no group with this label, the function does nothing and the user
     * gets no feedback.
     */
    private fun onConfirmed() = appState?.let { appState ->
        appState.deviceGroupForLabel("Key Shield")?.let { deviceGroup ->
            val action = UpdateExpectedLocationsTypeAction(
                deviceGroupId = deviceGroup.id,
                keySetupType = DeviceGroup.KeySetupType.SixthKeyKeyShield
            )

            val progress = showProgress(this, getString(R.string.updating_ellipse))
            val minimumAnimationTime = 0L
            // lateinit lets the observer lambda refer to itself, so it can deregister once the
            // action is done.
            lateinit var observer: Observer
            observer = Observer { _, _ ->
                if (action.state is Action.State.Finished.Success) {
                    // The group is fetched again after success so the router gets the updated
                    // group, not the one captured before dispatch.
                    val group = dispatcher.appState?.let { appState ->
                        appState.deviceGroupForLabel("Key Shield")
                    }
                    // The user comes from the state captured when the user confirmed, not from the
                    // refreshed state.
                    safeLet(group, appState?.user) { newDeviceGroup, user ->
                        keysetViewRouter.onKeySelected(
                            newDeviceGroup, user, true,
                            DeviceGroupStatus.Key("g", DeviceGroupStatus.Key.Status.SetupIncomplete, null, false))
                    }
                } else if (action.state is Action.State.Finished.Failure) {
                    commonErrorHandler(
                        (action.state as Action.State.Finished.Failure).e as? Exception)
                }

                // Once the action has finished, stop observing and close the progress dialog
                if (action.isDone) {
                    main {
                        if (minimumAnimationTime > 0L) delay(minimumAnimationTime)
                        action.deleteObserver(observer)
                        progress.dismiss()
                    }
                }
            }
            // The observer is attached before dispatch so that no state change of the action is
            // missed.
            action.addObserver(observer)

            dispatcher.dispatchHighPriority(action)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Returning from the link-new flow closes this intro screen as well; other request
            // codes go to the superclass.
            REQUEST_CODE_LINK_NEW_INTRO -> finish()
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
