/*
 * Applies the outcome of an UpdateHWWTwoFAAction. On success it sets the two-factor switch to the
 * requested value, and on failure it shows an unknown-error dialog.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import androidx.appcompat.widget.SwitchCompat
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateHWWTwoFAAction
import casa.keys.vault.util.unknownErrorDialog

internal class HwwTwoFaResultHandler(
    private val twoFASwitch: SwitchCompat,
    private val activity: ReduxBaseActivity
) : (DialogInterface, Action) -> Boolean {

    override fun invoke(dialog: DialogInterface, action: Action): Boolean {
        // Other action types leave the switch alone, but the handler still returns their isDone.
        if (action is UpdateHWWTwoFAAction) {
            if (action.isSuccess)
                // The switch changes only after success, so a pending action leaves it as it was.
                twoFASwitch.isChecked = action.enable
            else if (action.isFailure)
                activity.unknownErrorDialog()
        }
        return action.isDone
    }
}
