/*
 * Watches a broadcast-transaction action and turns its state into UI on the status activity. An
 * insufficient-funds API error opens a dialog offering support or cancelling, any other failure
 * shows a generic error, and every other state shows a successful broadcast. Once the action is
 * done, cleanup runs in the activity's main block: it waits out the minimum animation time, then
 * unregisters the observer held in the shared reference and dismisses the spinner.
 */
package casa.keys.vault.activity

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import casa.keys.vault.R
import casa.keys.vault.error.VaultApiError
import casa.keys.vault.model.ErrorResponse
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.BroadcastTxAction
import casa.keys.vault.ui.alertDialog
import casa.keys.vault.util.openHelpScreen
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Reports the outcome of a broadcast and, once the action is done, removes itself from the
 * [Action] and dismisses the spinner dialog.
 */
internal class BroadcastSpinnerObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer>,
    private val statusActivity: TransactionSignaturesStatusActivity
): Observer {
    override fun update(observable: Observable?, o: Any?) {
        val broadcastAction = (action as BroadcastTxAction)
        // This is null unless the state is a finished failure, so e is null for running or
        // successful states and control falls to the isFailure check.
        val failure = broadcastAction.state.takeIf { it is Action.State.Finished.Failure } as? Action.State.Finished.Failure
        val e = failure?.e
        if(e is VaultApiError) {
            val errorResponse = e.errorResponse
            if(errorResponse?.type == ErrorResponse.Type.InsufficientFunds) {
                (statusActivity as Activity).alertDialog(
                    R.string.insufficient_funds_error_title,
                    R.string.insufficient_funds_error_msg,
                    R.string.contact_casa_support, { (statusActivity as Context).openHelpScreen() },
                    R.string.cancel_camelcase, {
                        // Cancelling returns RESULT_CANCELED to the calling screen before closing
                        // the status screen.
                        statusActivity.setResult(Activity.RESULT_CANCELED)
                        statusActivity.finish()
                    }
                )
            } else {
                statusActivity.showUnknownError()
            }
        } else if(broadcastAction.isFailure) {
            statusActivity.showUnknownError()
        } else {
            statusActivity.showSuccessfulBroadcast()
        }
        if (broadcastAction.isDone) {
            reduxActivity.main {
                // A zero or negative value skips the wait; a value of 500 keeps the spinner up 500
                // ms past completion.
                if(minimumAnimationTime > 0) {
                    delay(minimumAnimationTime)
                }
                // The observer is read from the Ref only when this block runs, so the Ref must
                // hold it by then.
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
