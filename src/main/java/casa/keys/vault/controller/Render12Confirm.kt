/*
 * Confirm callback that saves the inverse of isChecked under clear_cache_on_logout and then
 * toggles the row's switch, so a checked switch saves false and flips off.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.view.SettingsRow

internal class Render12Confirm(private val settingsView: SettingsView,
                               private val isChecked: Boolean,
                               private val settingsRow: SettingsRow
) : (DialogInterface) -> Unit {
    override fun invoke(ir: DialogInterface) {
        settingsView.repository.save("clear_cache_on_logout", !isChecked)
        settingsRow.switch.toggle()
    }
}
