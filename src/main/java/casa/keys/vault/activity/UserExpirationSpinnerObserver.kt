/*
 * An Observer tied to a UserShownExpirationInfoAction. On each notification it routes to the
 * account expiration screen if the action finished successfully. Once the action reports done,
 * inside reduxActivity.main it waits out the minimum animation time, removes the observer supplied
 * by the lambda and dismisses the spinner dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserShownExpirationInfoAction
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay

/**
 * a modal spinner remains in place until the [UserShownExpirationInfoAction] is finished
 */
class UserExpirationSpinnerObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: () -> Observer?,
    private val activity: MainActivity,
) : Observer {
    override fun update(
        observable: Observable?,
        o: Any?
    ) {
        // The cast assumes the supplied action is a UserShownExpirationInfoAction; any other type
        // throws here.
        val updatedAction = action as UserShownExpirationInfoAction
        // Only a Success finish triggers the transition. Other finished states just close the
        // spinner below.
        if (updatedAction.state is Action.State.Finished.Success) {
            activity.keysetViewRouter.transitionToAccountExpiration()
        }
        // This check runs after the transition, so on success the expiration screen is requested
        // before the spinner is dismissed.
        if (updatedAction.isDone) {
            reduxActivity.main {
                // A minimumAnimationTime of zero or less skips the wait, so the spinner closes
                // right away.
                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                updatedAction.deleteObserver(
                    observer()
                )
                dialog.dismiss()
            }
        }
    }
}
