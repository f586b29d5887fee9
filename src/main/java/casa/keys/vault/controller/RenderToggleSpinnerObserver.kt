package casa.keys.vault.controller

import android.app.Activity
import android.content.DialogInterface
import casa.keys.vault.Application
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.view.SettingsRow
import kotlinx.coroutines.delay
import java.util.Observable
import java.util.Observer
import kotlin.jvm.internal.Ref

/**
 * Observes the hide-assets UserDidAction. On each notification it tracks an event; once the
 * action is done it sets the switch to the setting and closes the dialog.
 */
class RenderToggleSpinnerObserver(private val dialog: DialogInterface,
                                  private val action: Action,
                                  private val reduxActivity: ReduxBaseActivity,
                                  private val minimumAnimationTime: Long,
                                  private val observer: Ref.ObjectRef<Observer>,
                                  private val currentState: Boolean,
                                  private val settingsRow: SettingsRow
) : Observer {
    override fun update(observable: Observable?, o: Any?) {
        val userDidAction = action as UserDidAction
        // The name is chosen from the state before the change, so true gives
        // "user.disabledHideAssets".
        val hideAssetsSettingToggledEventString = if (currentState) "user.disabledHideAssets" else "user.enabledHideAssets"
        (settingsRow.context as? Activity)?.application?.let {
            if (it is Application) {
                it.trackMixPanelEvent(hideAssetsSettingToggledEventString)
            }
        }
        if (userDidAction.isDone) {
            // The switch shows the setting: the new value once saved, else the old one.
            settingsRow.switch.isChecked = currentState != userDidAction.isSuccess
            reduxActivity.main {
                // keep the spinner up for at least minimumAnimationTime
                if (minimumAnimationTime > 0) delay(minimumAnimationTime)
                action.deleteObserver(observer.element)
                dialog.dismiss()
            }
        }
    }
}
