/*
 * A dialog callback that ignores the dialog it receives and does nothing.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal object ClearCacheNoOpCallback : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        // noop
    }
}
