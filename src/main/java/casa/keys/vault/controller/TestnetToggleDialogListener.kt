/*
 * Dialog listener that dispatches a UserDidAction flag and then toggles testnet from the state
 * captured when the listener was built.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.view.SettingsRow

internal class TestnetToggleDialogListener(
    private val controller: SettingsController,
    private val currentState: Boolean,
    private val row: SettingsRow
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        // If Dispatcher.instance is null, the flag is skipped, but the toggle below still runs.
        Dispatcher.instance?.dispatch(UserDidAction("dont_show_testnet_setting_warning"))
        controller.doTestnetToggle(currentState, row.switch)
    }
}
