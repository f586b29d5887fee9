/*
 * Closes a progress dialog once the UpdateAppCoinAction it observes reports done, optionally
 * waiting minimumAnimationTime first on the activity's main scope. The observer is also held in a
 * shared Ref, so it can unregister itself from the action.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateAppCoinAction
import kotlinx.coroutines.delay
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref

class DoTestnetToggleSpinnerObserver(private val dialog: DialogInterface,
                                     private val action: Action,
                                     private val reduxActivity: ReduxBaseActivity,
                                     private val minimumAnimationTime: Long,
                                     private val observer: Ref.ObjectRef<Observer>
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        // The action must be an UpdateAppCoinAction or this cast throws; notifications that arrive
        // before isDone change nothing.
        if ((action as UpdateAppCoinAction).isDone) {
            reduxActivity.main {
                // keep the spinner up for at least minimumAnimationTime
                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                // The Ref gives the observer's own instance, so it is removed before the dialog
                // closes.
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
