/*
 * Watches a resend-signature-email action. Once the action is done, it shows an "email sent"
 * snackbar and schedules cleanup in the activity's main block. That cleanup waits out the minimum
 * animation time, then unregisters the observer held in the shared reference and dismisses the
 * spinner dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.R
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.ResendHWSigEmailAction
import casa.keys.vault.util.snackBar
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Confirms the resent e-mail and, once the action is done, removes itself from the
 * [Action] and dismisses the spinner dialog.
 */
internal class ResendHwSigEmailObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer>,
    private val statusActivity: TransactionSignaturesStatusActivity
): Observer {
    override fun update(observable: Observable?, o: Any?) {
        val emailAction = (action as ResendHWSigEmailAction)
        if (emailAction.isDone) {
            (statusActivity as BaseActivity).snackBar(R.string.email_sent)
        }
        if(emailAction.isDone) {
            reduxActivity.main {
                // A zero or negative value dismisses at once; a value of 300 keeps the spinner up
                // 300 ms past completion.
                if(minimumAnimationTime > 0) {
                    delay(minimumAnimationTime)
                }
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
