/*
 * Waits for a user-action record to finish, then closes its dialog.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserDidAction
import kotlinx.coroutines.delay
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref

internal class UserDidActionObserver(

    private val dialog: DialogInterface,

    private val action: Action,

    private val activity: ReduxBaseActivity,

    private val minimumAnimationTime: Long,

    // Holds the registered observer so it can be removed once the action is done
    private val observer: Ref.ObjectRef<Observer>

) : Observer {

    /**
     * Intermediate updates are ignored. On the done update, the main scope waits, removes the
     * observer held in the Ref, and dismisses the dialog.
     */
    override fun update(o: Observable?, arg: Any?) {

        // The cast throws if the action is not a UserDidAction.
        if ((action as UserDidAction).isDone) activity.main {
            // A zero or negative time skips the wait.
            if (minimumAnimationTime > 0) delay(minimumAnimationTime)
            action.deleteObserver(observer.element)
            dialog.dismiss()
        }
    }
}
