/*
 * Dialog callback that ignores its dialog and does nothing.
 */
package casa.keys.vault.controller

import android.content.DialogInterface

internal object NoOpDialogListener : (DialogInterface) -> Unit {

    override fun invoke(@Suppress("UNUSED_PARAMETER") it: DialogInterface) {}
}
