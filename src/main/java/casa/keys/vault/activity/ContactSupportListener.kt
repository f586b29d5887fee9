package casa.keys.vault.activity

import android.content.DialogInterface
import casa.keys.vault.util.openHelpScreen

/**
 * Dialog callback for "contact support": opens the help screen; the dialog passed in is ignored.
 */
internal class ContactSupportListener(
    private val mainActivity: MainActivity
): (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        mainActivity.openHelpScreen()
    }
}
