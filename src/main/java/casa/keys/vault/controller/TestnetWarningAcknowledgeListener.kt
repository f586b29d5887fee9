/*
 * Dialog callback for acknowledging the testnet warning: it records that the user chose not to see
 * it again, then performs the toggle.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.view.SettingsRow

internal class TestnetWarningAcknowledgeListener(

    private val settingsView: SettingsView,

    private val currentState: Boolean,

    private val row: SettingsRow

) : (DialogInterface) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") it: DialogInterface) {

        // If no Dispatcher instance exists, the record is skipped but the toggle below still runs.
        Dispatcher.instance?.dispatch(UserDidAction("dont_show_testnet_setting_warning"))

        settingsView.doTestnetToggle(currentState, row.`switch`)
    }
}
