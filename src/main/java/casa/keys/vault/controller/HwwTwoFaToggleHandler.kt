/*
 * When the two-factor switch is toggled, this starts an UpdateHWWTwoFAAction, and
 * HwwTwoFaResultHandler applies the result to the same switch.
 */
package casa.keys.vault.controller

import androidx.appcompat.widget.SwitchCompat
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.redux.impl.action.UpdateHWWTwoFAAction

internal class HwwTwoFaToggleHandler(
    private val twoFASwitch: SwitchCompat
) : (Boolean, ReduxBaseActivity) -> Unit {

    override fun invoke(toggledState: Boolean, activity: ReduxBaseActivity) {
        // This requests the inverse of toggledState, so a toggledState of true asks to disable.
        activity.actionProgress(
            UpdateHWWTwoFAAction(enable = !toggledState),
            HwwTwoFaResultHandler(twoFASwitch, activity)
        )
    }
}
