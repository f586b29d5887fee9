/*
 * Reacts to each update of a yearly-transaction export action. On each notification it either
 * opens a share screen for the written file or shows an error alert. Once the action reports done,
 * it waits out the minimum animation time on the main scope, unregisters the observer held in the
 * shared Ref, and dismisses the dialog.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.RetrieveYearlyTransactionsAction
import casa.keys.vault.ui.alertDialog
import kotlinx.coroutines.delay
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref

internal class ExportActionObserver(

    private val dialog: DialogInterface,

    private val action: Action,

    private val activity: ReduxBaseActivity,

    private val minimumAnimationTime: Long,

    // Holds the registered observer so it can be removed once the action is done
    private val observer: Ref.ObjectRef<Observer>,

    private val settingsView: SettingsView

) : Observer {

    override fun update(o: Observable?, arg: Any?) {

        // The cast throws ClassCastException if any other action type is passed in.
        val retrieveYearlyTransactionsAction = action as RetrieveYearlyTransactionsAction

        val filePath = retrieveYearlyTransactionsAction.outFilePath
        // Sharing needs both success and a non-null outFilePath. The alert is shown only when the
        // activity is a BaseActivity; otherwise nothing appears.
        if (retrieveYearlyTransactionsAction.isSuccess && filePath != null) settingsView.openShareFileActivity(settingsView.activity, filePath, false)
        else (settingsView.activity as? BaseActivity)?.alertDialog(
            R.string.export_transaction_history_error_title,
            R.string.export_transaction_history_error_message,
            android.R.string.ok,
            ExportErrorNoOpCallback
        )

        if (retrieveYearlyTransactionsAction.isDone) activity.main {
            // A zero or negative time skips the wait.
            if (minimumAnimationTime > 0) delay(minimumAnimationTime)
            action.deleteObserver(observer.element)
            dialog.dismiss()
        }
    }
}
