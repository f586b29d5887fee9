/*
 * A dialog callback object that only dismisses the dialog invoking it.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

object AuthFailureDismissListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        it.dismiss()
    }
}
