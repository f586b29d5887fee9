/*
 * Watches an `UpdateTransactionAction` and reacts to its outcome. On success it opens the
 * team-member picker with the updated transaction, and on failure it shows the status screen's
 * generic error. Once the action is done, it posts cleanup to the main thread: after waiting
 * `minimumAnimationTime` when that is above zero, it removes itself through the `Ref` holder and
 * dismisses the dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateTransactionAction
import casa.keys.vault.ui.horizStartActivity
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class TransactionSignaturesStatusActivityObserver(private val dialog: DialogInterface,
                                    private val action: Action,
                                    private val activity: ReduxBaseActivity,
                                    private val minimumAnimationTime: Long,
                                    private val observer: Ref.ObjectRef<Observer>,
                                    private val statusActivity: TransactionSignaturesStatusActivity,
                                    private val deviceGroupId: String) : Observer {
    override fun update(observable: Observable?, o: Any?) {

        // Throws if the action is of another type. Once the cast succeeds, `action` is smart-cast,
        // which gives access to `tx`.
        action as UpdateTransactionAction

        if (action.isSuccess) {
            statusActivity.horizStartActivity(
                    PickHWTeamMemberActivity.intent(statusActivity,
                            deviceGroupId,
                            action.tx!!))
        } else if (action.isFailure) {
            statusActivity.showUnknownError()
        }

        // Checked separately from the outcome, so a single update can both open the next screen
        // and trigger cleanup.
        if (action.isDone) {
            activity.main {
                if (minimumAnimationTime > 0) {
                    delay(minimumAnimationTime)
                }
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
