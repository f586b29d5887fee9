/*
 * Asks the user to confirm cancelling a transaction and, if they agree, dispatches a high-priority
 * delete action while a progress dialog is shown. The observer keeps the dialog up until the
 * action reports it is done, then detaches itself and dismisses it.
 */
package casa.keys.vault.ui.components.transactions

import androidx.appcompat.app.AppCompatActivity
import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.CasaTx
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.DeleteTransactionAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.ui.showProgress
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay

internal object DeleteTransactionFunction : (AppCompatActivity, CasaTx.TxStub) -> ReduxBaseActivity? {
    override fun invoke(activity: AppCompatActivity, tx: CasaTx.TxStub): ReduxBaseActivity? {
        // A plain AppCompatActivity makes this return null, and no dialog is shown.
        return (activity as? ReduxBaseActivity)?.apply {
            alertDialog(
                getString(R.string.are_you_sure),
                getString(R.string.cancel_tx_msg),
                R.string.cancel_sending,
                { dialog ->
                    val action: Action = DeleteTransactionAction(tx)
                    val di = showProgress(this, getString(R.string.updating_ellipse))
                    // With zero, the delay below is skipped and the progress dialog closes as soon
                    // as the action is done.
                    val minimumAnimationTime = 0L
                    val observer = object : Observer {
                        // using this named reference approach so we can delete the observer
                        override fun update(observable: Observable?, arg: Any?) {
                            // Notifications that arrive before the action finishes are ignored, so
                            // the progress dialog stays up.
                            if ((action as DeleteTransactionAction).isDone) {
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
                    // The observer is registered before dispatch so that a completion notification
                    // raised during dispatch is still seen.
                    action.addObserver(observer)
                    dispatcher.dispatchHighPriority(action)
                },
                R.string.dont_cancel,
                { dialog -> },
                false,
                R.drawable.ic_error_thin_icon
            )
        }
    }
}
