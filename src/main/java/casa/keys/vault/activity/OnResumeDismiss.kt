/*
 * Dismisses the receiving dialog from within a coroutine or suspending callback.
 */
package casa.keys.vault.activity

import android.content.DialogInterface

suspend fun DialogInterface.onResumeDismiss() {
    dismiss()
}
