/*
 * A do-nothing callback, used as the OK handler of the transaction export error alert.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal object ExportErrorNoOpCallback : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        // noop
    }
}
