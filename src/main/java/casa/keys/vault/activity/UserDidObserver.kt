/*
 * Watches a user-did action. Every notification sets the main activity's excess-funds flag, and
 * once the action is done it waits out the minimum animation time, unregisters the observer held
 * in the shared reference and dismisses the dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserDidAction
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class UserDidObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer?>,
    private val mainActivity: MainActivity
) : Observer {
    override fun update(observable: Observable?, arg: Any?) {
        val inputStatusAction = action as UserDidAction
        // Set before the done check, so notifications that arrive before the action is done set it
        // too.
        mainActivity.shouldShowExcessFundsDialog.value = true
        if (inputStatusAction.isDone) {
            reduxActivity.main {
                if (minimumAnimationTime > 0) {
                    delay(minimumAnimationTime)
                }
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
