/*
 * Dialog callback that does nothing when invoked.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

internal object NoOpDialogListener : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {}
}
