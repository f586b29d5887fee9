/*
 * Explains a recovery-data reset for one device group; the primary button dispatches a
 * CreateRecoveryDataResetAction for it. A progress dialog stays up while an observer watches the
 * action. On Success the observer finishes with OK; any other state goes through
 * commonActionErrorHandler, with finishWithCanceled as the fallback. Once the action is done, the
 * observer detaches itself and closes the dialog on the main thread.
 */
package casa.keys.vault.activity

import android.content.Context
import android.os.Bundle

import casa.keys.vault.LoggerCompanion
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.CreateRecoveryDataResetAction
import casa.keys.vault.ui.setupActionBarArrowOnlyNoTitle
import casa.keys.vault.ui.showProgress
import casa.keys.vault.util.commonActionErrorHandler
import casa.keys.vault.util.finishWithCanceled
import casa.keys.vault.util.finishWithOK
import casa.keys.vault.util.onClick

import java.util.Observable
import java.util.Observer

import kotlinx.coroutines.delay

import org.jetbrains.anko.intentFor

class RecoveryDataResetInfoActivity : ReduxHorizontalTransitionActivity() {
    /**
     * The cast throws if the "device_group_id" extra is missing or is not a String; launching
     * through intent() below always supplies it.
     */
    val deviceGroupId by lazy { intent.extras?.get("device_group_id") as kotlin.String }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recovery_data_reset)
        setupActionBarArrowOnlyNoTitle()

        onClick(casa.keymaster.R.id.btn_primary) {
            val action = CreateRecoveryDataResetAction(deviceGroupId)
            // With 0 the delay branch below is skipped, so the dialog closes as soon as the action
            // is done.
            val minimumAnimationTime = 0L

            val di = showProgress(
                this,
                getString(R.string.updating_ellipse)
            )
            val observer = object : Observer {
                override fun update(observable: Observable?, o: Any?) {
                    when {
                        action.state is Action.State.Finished.Success -> {
                            finishWithOK()
                        }
                        else -> commonActionErrorHandler(action) { finishWithCanceled() }
                    }

                    // Cleanup waits for isDone, so the observer keeps getting updates until the
                    // action is finished.
                    if (action.isDone) {
                        main {
                            if (minimumAnimationTime > 0) {
                                delay(minimumAnimationTime)
                            }
                            action.deleteObserver(this)
                            di.dismiss()
                        }
                    }
                }
            }

            // The observer is attached before dispatch, so it is in place before the action can
            // change state.
            action.addObserver(observer)
            dispatcher.dispatchHighPriority(action)
        }
    }

    /**
     * Empty: nothing on this screen is redrawn from store state.
     */
    override fun render() {}

    companion object : LoggerCompanion(RecoveryDataResetInfoActivity::class) {
        fun intent(context: Context, deviceGroupId: String) =
            context.intentFor<RecoveryDataResetInfoActivity>(
                "device_group_id" to deviceGroupId
            )
    }
}
