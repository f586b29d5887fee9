/*
 * Flips hardware-wallet two-factor by requesting the opposite of currentState.
 */
package casa.keys.vault.controller

import androidx.appcompat.widget.SwitchCompat
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.impl.action.UpdateHWWTwoFAAction
import casa.keys.vault.util.unknownErrorDialog

internal class HWWTwoFAToggle(private val twoFASwitch: SwitchCompat) : (Boolean, ReduxBaseActivity) -> Unit {

    override fun invoke(currentState: Boolean, activity: ReduxBaseActivity) = activity.actionProgress(UpdateHWWTwoFAAction(!currentState)) { dialog, action ->

        if (action is UpdateHWWTwoFAAction)
            // The switch follows the enable value carried by the action. Updates that are neither
            // success nor failure change nothing. The BaseActivity cast throws if the activity is
            // another type.
            if (action.isSuccess) twoFASwitch.isChecked = action.enable
            else if (action.isFailure) (activity as BaseActivity).unknownErrorDialog()

        // isDone is returned as the progress callback's result.
        action.isDone
    }
}
