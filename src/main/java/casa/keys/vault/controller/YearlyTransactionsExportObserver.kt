/*
 * Handles notices from the yearly transaction export action. On success with a non-null
 * outFilePath, it opens the share activity for that file with isEmail false. If the export fails
 * or no path is set, it shows an error alert, but only when the controller's activity is a
 * BaseActivity. When the action is done, the main scope waits minimumAnimationTime if it is
 * positive, removes the observer kept in the ref and dismisses the progress dialog.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.RetrieveYearlyTransactionsAction
import casa.keys.vault.ui.alertDialog
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class YearlyTransactionsExportObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer>,
    private val controller: SettingsController
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        val retrieveAction = action as RetrieveYearlyTransactionsAction
        // Reading the path into a local lets the null check smart-cast it for the share call.
        val outFilePath = retrieveAction.outFilePath
        if (retrieveAction.isSuccess && outFilePath != null) {
            controller.openShareFileActivity(
                controller.activity as MainActivity,
                outFilePath,
                isEmail = false
            )
        } else {
            val activity = controller.activity
            val baseActivity = activity as? BaseActivity
            if (baseActivity != null) {
                baseActivity.alertDialog(
                    title = R.string.export_transaction_history_error_title,
                    message = R.string.export_transaction_history_error_message,
                    positiveButtonText = android.R.string.ok,
                    onPositiveClick = ExportErrorNoOpCallback
                )
            }
        }

        if (retrieveAction.isDone) {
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
