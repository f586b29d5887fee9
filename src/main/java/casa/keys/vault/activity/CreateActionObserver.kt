/*
 * Watches a recovery data reset action. Once the action reports done, it waits the minimum
 * animation time if that is positive, removes itself through the shared reference and dismisses
 * the dialog. Unlike ActionClickObserver, it reports neither success nor failure.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.DeleteRecoveryDataResetAction

import java.util.Observable
import java.util.Observer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal class CreateActionObserver(
        private val dialog: DialogInterface,
        private val action: Action,
        private val reduxActivity: ReduxBaseActivity,
        private val minimumAnimationTime: Long,
        private val observer: Ref.ObjectRef<Observer>
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        // The cast throws ClassCastException for any other action type, and updates before
        // completion do nothing.
        val delete = action as DeleteRecoveryDataResetAction
        if (delete.isDone) {
            reduxActivity.main {
                // keep the dialog up for at least minimumAnimationTime before dismissing it
                if (minimumAnimationTime > 0L) {
                    delay(minimumAnimationTime)
                }
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
