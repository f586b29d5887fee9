/*
 * Flips the hide_assets user setting by dispatching a Redux action while a progress dialog is
 * shown. invoke builds a UserDidAction carrying the inverse of currentState, opens the updating
 * dialog and attaches its observer before dispatching, so an early completion notice is not
 * missed. When the action is done, the switch is set from the result, and on the activity's main
 * scope the observer removes itself and dismisses the dialog. Nothing happens when the
 * controller's activity is not a ReduxBaseActivity.
 */
package casa.keys.vault.controller

import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.ui.showProgress
import casa.keys.vault.view.SettingsRow
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay

internal class HideAssetsToggle(
    private val controller: SettingsController,
    private val currentState: Boolean,
    private val settingsRow: SettingsRow
) : () -> Unit {
    override fun invoke() {
        val minimumAnimationTime = 0L
        val reduxActivity = controller.activity as? ReduxBaseActivity
        if (reduxActivity != null) {
            val action: Action = UserDidAction("hide_assets", !currentState)
            val di = showProgress(reduxActivity, reduxActivity.getString(R.string.updating_ellipse))
            val row = settingsRow
            action.addObserver(object : Observer {
                override fun update(observable: Observable?, o: Any?) {
                    val userDidAction = action as UserDidAction
                    // Notices that arrive before isDone are ignored, so the progress dialog stays
                    // up until the action finishes.
                    if (userDidAction.isDone) {
                        // The switch shows the setting: the new value once saved, else the old one.
                        row.`switch`.isChecked = currentState != userDidAction.isSuccess
                        reduxActivity.main {
                            if (minimumAnimationTime > 0) {
                                delay(minimumAnimationTime)
                            }
                            action.deleteObserver(this)
                            di.dismiss()
                        }
                    }
                }
            })
            reduxActivity.dispatcher.dispatch(action)
        }
    }
}
