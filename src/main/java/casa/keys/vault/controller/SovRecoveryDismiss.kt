/*
 * Dismiss callback that ignores the dialog and triggers no recovery.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal object SovRecoveryDismiss: (DialogInterface) -> Unit {
    override fun invoke(ir: DialogInterface) {
        // do nothing
    }
}
