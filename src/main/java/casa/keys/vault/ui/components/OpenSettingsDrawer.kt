/*
 * Wraps MainActivity.showSettingsDrawer as a no-argument function value for any () -> Unit
 * callback slot.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.activity.MainActivity

class OpenSettingsDrawer(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showSettingsDrawer()
    }

}
