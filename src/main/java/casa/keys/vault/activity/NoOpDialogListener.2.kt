package casa.keys.vault.activity

import android.content.DialogInterface

/**
 * Shared dialog callback for buttons that need no action beyond the dialog closing.
 */
internal object NoOpDialogListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
