/*
 * A dialog callback that passes the captured currentState and the row's switch to the controller's
 * doTestnetToggle. It does not change the switch itself.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.view.SettingsRow

internal class TestnetToggleCallback(
    private val controller: SettingsController,
    private val currentState: Boolean,
    private val settingsRow: SettingsRow
) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        controller.doTestnetToggle(
            currentState,
            settingsRow.`switch`
        )
    }
}
