/*
 * Dialog callback with an empty body, for places that need a listener.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

internal object BackupDetailsDismissListener : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {}
}
