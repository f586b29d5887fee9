/*
 * A no-argument function object that passes each call on to the activity's showSettingsDrawer.
 */
package casa.keys.vault.ui.components

import casa.keys.vault.activity.MainActivity

internal class ShowSettingsDrawerRef(private val target: MainActivity) : () -> Unit {
    override fun invoke() {
        target.showSettingsDrawer()
    }
}
