package casa.keys.vault.controller

import android.content.DialogInterface

/**
 * Don't do anything.
 */
internal object NoOpDialogListener2 : (DialogInterface) -> Unit {
    /**
     * Same behaviour as NoOpDialogListener, but a distinct object, so the two compare unequal.
     */
    override fun invoke(dialog: DialogInterface) = Unit
}
