/*
 * An Observer tied to a UserDidDeviceOnlyAction that shows the backup prompt again on every
 * notification. Once the action reports done, it waits out the minimum animation time inside
 * reduxActivity.main, unregisters itself and dismisses the spinner dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserDidDeviceOnlyAction
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay

/**
 * shows the backup prompt on every update and keeps a modal spinner in place
 * until the [UserDidDeviceOnlyAction] is finished
 */
class UserDeviceOnlySpinnerObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: () -> Observer?,
    private val activity: MainActivity,
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        // The cast assumes the supplied action is a UserDidDeviceOnlyAction; any other Action type
        // throws here.
        val updatedAction = action as UserDidDeviceOnlyAction
        activity.showBackupPrompt()
        if (updatedAction.isDone) {
            reduxActivity.main {
                // A minimumAnimationTime of zero or less dismisses the spinner without waiting.
                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                // The observer is fetched through the lambda so the registered instance is removed
                // before the dialog closes.
                updatedAction.deleteObserver(observer())
                dialog.dismiss()
            }
        }
    }
}
