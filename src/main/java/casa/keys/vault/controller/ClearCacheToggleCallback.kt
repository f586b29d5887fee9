/*
 * A dialog callback that saves the inverse of isChecked under clear_cache_on_logout through the
 * controller's repository, then flips the row's switch so it matches the saved value.
 */
package casa.keys.vault.controller

import android.content.DialogInterface
import casa.keys.vault.view.SettingsRow

internal class ClearCacheToggleCallback(
    private val controller: SettingsController,
    private val isChecked: Boolean,
    private val settingsRow: SettingsRow
) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        controller.repository.save(
            "clear_cache_on_logout", !isChecked
        )
        settingsRow.`switch`.toggle()
    }
}
