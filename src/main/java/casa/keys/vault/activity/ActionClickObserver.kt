/*
 * Reacts to updates from a mobile key health check action while a dialog is open. Each update
 * reports success or failure to the device status activity. Once the action is done, the observer
 * waits out the minimum animation time, removes itself through the shared reference and dismisses
 * the dialog.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.MobileKeyHealthCheckAction
import casa.keys.vault.util.commonErrorHandler

import java.util.Observable
import java.util.Observer

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.delay

internal class ActionClickObserver(
        private val dialog: DialogInterface,
        private val action: Action,
        private val reduxActivity: ReduxBaseActivity,
        private val minimumAnimationTime: Long,
        private val observer: Ref.ObjectRef<Observer>,
        private val deviceStatusActivity: DeviceStatusActivity
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        // The cast throws ClassCastException if the action is any other type.
        val healthCheck = action as MobileKeyHealthCheckAction
        when (healthCheck.state) {
            is Action.State.Finished.Success -> deviceStatusActivity.healthCheckPassed()
            is Action.State.Finished.Failure -> {
                val e = (healthCheck.state as Action.State.Finished.Failure).e
                // A Throwable that is not an Exception reaches the handler as null.
                deviceStatusActivity.commonErrorHandler(e as? Exception)
            }
            else -> {}
        }
        // Updates that arrive before completion only report state; the dialog stays open.
        if (healthCheck.isDone) {
            reduxActivity.main {
                // keep the dialog up for at least minimumAnimationTime before dismissing it
                if (minimumAnimationTime > 0L) {
                    delay(minimumAnimationTime)
                }
                // observer.element holds this observer once the caller has set it, so this stops
                // further updates from the action.
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }

}
