/*
 * A dialog callback object that only dismisses the dialog invoking it.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

object DismissAlertDialogListener : (DialogInterface) -> Unit {
    override fun invoke(alertDialog: DialogInterface) {
        alertDialog.dismiss()
    }
}
