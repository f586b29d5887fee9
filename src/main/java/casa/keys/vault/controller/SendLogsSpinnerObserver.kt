/*
 * Reacts to a WriteLogsAction. On a notification where isSuccess holds, it opens a share activity
 * for the exported zip; otherwise it logs an error and shuts down logging. Once the action is
 * done, it waits the optional minimum time on the main scope, removes itself through the shared
 * Ref and dismisses the progress dialog.
 */
package casa.keys.vault.controller

import android.app.Activity
import android.content.DialogInterface
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.WriteLogsAction
import kotlinx.coroutines.delay
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref

class SendLogsSpinnerObserver(private val dialog: DialogInterface,
                              private val action: Action,
                              private val reduxActivity: ReduxBaseActivity,
                              private val minimumAnimationTime: Long,
                              private val observer: Ref.ObjectRef<Observer>,
                              private val settingsView: SettingsView,
                              private val exportZipFilePath: String
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        val writeAction = action as WriteLogsAction
        // This branch runs on every notification, whether or not isDone is set, so any
        // notification without success takes the error path.
        if (writeAction.isSuccess) {
            settingsView.openShareFileActivity(settingsView.activity as Activity, exportZipFilePath, false, true)
        } else {
            SettingsView.logger.error("issue creating log export")
            settingsView.shutdownLogs()
        }
        // Cleanup is gated on isDone alone; the share or error step above has already run by this
        // point.
        if (writeAction.isDone) {
            reduxActivity.main {
                // keep the spinner up for at least minimumAnimationTime
                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
