/*
 * Reacts to notices from a log-writing action. On success it opens the share activity for the zip
 * at exportZipFilePath with isSendLogs set. On failure it logs an error and calls the controller's
 * shutdownLogs. Once the action is done, the activity's main scope waits minimumAnimationTime if
 * it is positive, unregisters the observer held in the ref and dismisses the progress dialog.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.content.DialogInterface
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.WriteLogsAction
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

class LogExportObserver(
    private val dialog: DialogInterface,
    private val action: Action,
    private val reduxActivity: ReduxBaseActivity,
    private val minimumAnimationTime: Long,
    private val observer: Ref.ObjectRef<Observer>,
    private val controller: SettingsController,
    private val activity: Activity,
    private val exportZipFilePath: String
) : Observer {

    override fun update(observable: Observable?, o: Any?) {
        // This cast throws ClassCastException if the action is not a WriteLogsAction.
        val writeLogsAction = action as WriteLogsAction
        if (writeLogsAction.isSuccess) {
            controller.openShareFileActivity(activity, exportZipFilePath, isSendLogs = true)
        } else {
            SettingsController.logger.error("issue creating log export")
            controller.shutdownLogs()
        }
        if (writeLogsAction.isDone) {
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
