/*
 * Handles confirmation of a recovery data reset. It shows a progress dialog and attaches a
 * CreateActionObserver to a new reset action for the activity's device group. It then dispatches
 * that action at high priority.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.DeleteRecoveryDataResetAction
import casa.keys.vault.ui.showProgress

import java.util.Observer

import kotlin.jvm.internal.Ref

internal class ResetRecoveryDataListener(
        private val statusActivity: DeviceStatusActivity
) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        val activity = statusActivity as ReduxBaseActivity
        val action: Action = DeleteRecoveryDataResetAction(statusActivity.deviceGroupId)
        val di = showProgress(activity, activity.getString(R.string.updating_ellipse))
        // The reference is filled after construction so the observer can later remove itself.
        val ref = Ref.ObjectRef<Observer>()
        // A zero minimum time closes the dialog as soon as the action is done.
        ref.element = CreateActionObserver(di, action, activity, 0L, ref)
        // The observer is registered before dispatch so it can see every update of the action.
        action.addObserver(ref.element)
        activity.dispatcher.dispatchHighPriority(action)
    }
}
