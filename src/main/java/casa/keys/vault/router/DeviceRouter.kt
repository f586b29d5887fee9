/*
 * Routes a user's choice about a device or device group to the next screen or action. Each handler
 * reads current state from the Dispatcher, picks a branch, and then either starts an activity
 * through the held activity or dispatches an action and watches it. Only the recovery-reset
 * handler dispatches actions. It shows a progress dialog and registers an Observer before
 * dispatching at high priority. Once the action reports done, the observer removes itself and
 * dismisses the dialog.
 */
package casa.keys.vault.router

import casa.keys.vault.R
import casa.keys.vault.activity.ConfirmMarkCompromisedActivity
import casa.keys.vault.activity.HealthCheckIntroActivity
import casa.keys.vault.activity.HealthCheckProgressActivity
import casa.keys.vault.activity.QRCodeHealthCheckInfoActivity
import casa.keys.vault.activity.RecoveryDataResetInfoActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SecurityQuestionInfoActivity
import casa.keys.vault.isQRCodeDeviceType
import casa.keys.vault.model.BaseUser
import casa.keys.vault.model.firstUnsignedHW
import casa.keys.vault.model.firstUnsignedMobile
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.MobileSignRecoveryDataResetAction
import casa.keys.vault.redux.impl.action.SendRDRSigRequestAction
import casa.keys.vault.redux.impl.composite.coinForDeviceGroupId
import casa.keys.vault.redux.impl.composite.deviceGroupForDeviceId
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.horizStartActivityForResult
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.appState
import casa.keys.vault.util.deviceStatusComposite
import java.util.Observer
import kotlinx.coroutines.delay
import org.jetbrains.anko.internals.AnkoInternals
import casa.keys.vault.REQUEST_CODE_HEALTH_CHECK
import casa.keys.vault.REQUEST_CONFIRM_MARK_COMPROMISED

/**
 * Every handler builds intents, launches screens and shows dialogs through this activity, which
 * also supplies the dispatcher used below.
 */
class DeviceRouter(val activity: ReduxBaseActivity) {

    fun onSelectResetRecoveryQuestions(deviceGroupId: String) {

        val dsComposite = Dispatcher.deviceStatusComposite
        // A null status opens the reset info screen. A pair whose two values differ goes on to
        // signing. An equal pair falls through and nothing happens.
        val doesQuarterExist = dsComposite?.recoveryDataResetStatus(deviceGroupId)
        if (doesQuarterExist == null) {
            activity.horizStartActivity(RecoveryDataResetInfoActivity.intent(activity, deviceGroupId))
        } else if (doesQuarterExist.first != doesQuarterExist.second) {

            val rdr = Dispatcher.deviceStatusComposite?.activeRdr(deviceGroupId)

            if (rdr != null) {
                // An unsigned mobile signature takes precedence; hardware signatures are looked at
                // only when no mobile one is missing.
                val needsMobile = rdr.signatures.firstUnsignedMobile()
                if (needsMobile != null) {
                    val action = MobileSignRecoveryDataResetAction(deviceGroupId)
                    val dialog = showProgress(activity, activity.getString(R.string.signing_with_mobile_key_ellipse))
                    // With a value of 0 the delay step below is skipped, so the dialog closes as
                    // soon as the action is done.
                    val minimumAnimationTime = 0L
                    // The observer is declared as a nullable var first so the lambda can refer to
                    // itself when unregistering.
                    var observer: Observer? = null
                    observer = Observer { _, _ ->
                        if (action.isSuccess) {
                            activity.alertDialog(R.string.success_titlecase, R.string.mobile_key_verified, android.R.string.ok, {})
                        } else {
                            activity.commonActionErrorHandler(action)
                        }
                        // Dismiss the progress dialog once the action has finished
                        if (action.isDone) {
                            // Cleanup runs inside activity.main, a block that can suspend, which
                            // lets delay be called there.
                            activity.main {
                                if (minimumAnimationTime > 0L) {
                                    delay(minimumAnimationTime)
                                }
                                action.deleteObserver(observer)
                                dialog.dismiss()
                            }
                        }
                    }
                    // The observer is attached before dispatch so that a notification sent during
                    // dispatch is not lost.
                    action.addObserver(observer)
                    activity.dispatcher.dispatchHighPriority(action)
                } else {
                    val needsHW = rdr.signatures.firstUnsignedHW()
                    if (needsHW != null) {
                        val action = SendRDRSigRequestAction(needsHW)
                        val dialog = showProgress(activity, activity.getString(R.string.updating_ellipse))
                        val minimumAnimationTime = 0L
                        var observer: Observer? = null
                        observer = Observer { _, _ ->
                            if (action.isSuccess && action.deviceId != null) {
                                activity.horizStartActivity(
                                        HealthCheckProgressActivity.intent(
                                                activity,
                                                action.deviceId!!,
                                                needsHW.id,
                                                null,
                                                null))
                            } else {
                                activity.commonActionErrorHandler(action)
                            }
                            // Dismiss the progress dialog once the action has finished
                            if (action.isDone) {
                                activity.main {
                                    if (minimumAnimationTime > 0L) {
                                        delay(minimumAnimationTime)
                                    }
                                    action.deleteObserver(observer)
                                    dialog.dismiss()
                                }
                            }
                        }
                        action.addObserver(observer)
                        activity.dispatcher.dispatchHighPriority(action)
                    }
                }
            }
        }

    }

    fun onSelectCreateNewRecoveryQuestions(deviceGroupId: String) {
        // Opens the security question info screen with no extras; the group id is not passed on.
        activity.horizStartActivity(AnkoInternals.createIntent(activity, SecurityQuestionInfoActivity::class.java, emptyArray()))
    }

    fun onSelectMarkCompromised(deviceGroupId: String) {
        // If the dispatcher, its app state, or a coin for the group is missing, the chain stops
        // and nothing opens. Otherwise the confirmation result returns to the activity under
        // REQUEST_CONFIRM_MARK_COMPROMISED.
        Dispatcher.instance?.appState?.let { appState ->
            appState.coinForDeviceGroupId(deviceGroupId)?.let { coin ->
                activity.horizStartActivityForResult(ConfirmMarkCompromisedActivity.intent(activity, coin), REQUEST_CONFIRM_MARK_COMPROMISED)
            }
        }
    }

    fun onSelectStartHealthCheck(deviceId: String, signingUser: BaseUser?) {
        Dispatcher.instance?.appState?.let { appState ->
            appState.deviceGroupForDeviceId(deviceId)?.let { (device, group) ->
                if (device.deviceType.isQRCodeDeviceType() && signingUser == null) {
                    activity.horizStartActivity(QRCodeHealthCheckInfoActivity.intent(activity, group.id, device.locationType, device.deviceType))
                } else {
                    activity.horizStartActivityForResult(
                            HealthCheckIntroActivity.intent(activity, deviceId, group.id, device.locationType, signingUser), REQUEST_CODE_HEALTH_CHECK)
                }
            }
        }
    }
}
