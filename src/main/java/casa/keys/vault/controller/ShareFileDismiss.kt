/*
 * Dismiss callback for the share dialog that does nothing at all.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal object ShareFileDismiss: (DialogInterface) -> Unit {
    override fun invoke(ir: DialogInterface) {
        // do nothing
    }
}
