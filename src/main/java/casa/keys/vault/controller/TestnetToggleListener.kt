/*
 * Dialog callback that runs the testnet toggle with the state and row switch captured at
 * construction.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.view.SettingsRow

internal class TestnetToggleListener(

    private val settingsView: SettingsView,

    private val currentState: Boolean,

    private val row: SettingsRow

) : (DialogInterface) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") it: DialogInterface) = settingsView.doTestnetToggle(currentState, row.`switch`)
}
