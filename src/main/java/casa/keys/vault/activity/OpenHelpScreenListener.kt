/*
 * A dialog callback bound to one MainActivity that opens the help screen when invoked and does
 * nothing with the dialog itself.
 */
package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.util.openHelpScreen

/**
 * transitions into the help view
 */
class OpenHelpScreenListener(
    private val activity: MainActivity
) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.openHelpScreen()
    }
}
