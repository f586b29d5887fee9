/*
 * Starts the hide-assets change by dispatching a UserDidAction with the inverted current state and
 * showing an updating progress dialog. A RenderToggleSpinnerObserver then tracks the action and
 * closes that dialog.
 */
package casa.keys.vault.controller

import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.ui.showProgress
import casa.keys.vault.view.SettingsRow
import java.util.Observer
import kotlin.jvm.internal.Ref

/**
 * Hide assets
 */
internal class RenderToggleFunc(private val settingsView: SettingsView,
                                private val currentState: Boolean,
                                private val settingsRow: SettingsRow
) : () -> Unit {
    override fun invoke() {
        settingsView.activity.let {
            val action = UserDidAction("hide_assets", !currentState)
            val dialog = showProgress(it, it.getString(R.string.updating_ellipse))
            // The Ref is filled only after the observer is built, so the observer can hold a
            // reference to itself for later removal.
            val observer = Ref.ObjectRef<Observer>()
            observer.element = RenderToggleSpinnerObserver(dialog, action, it, 0L, observer, currentState, settingsRow)
            // Registering before the high-priority dispatch lets notifications raised once the
            // action runs reach this observer.
            action.addObserver(observer.element)
            it.dispatcher.dispatchHighPriority(action)
        }
    }
}
