/*
 * A dialog dismiss handler that ignores its dialog and does nothing.
 */
package casa.keys.vault.ui.components

import android.content.DialogInterface

object RoundedTapIconDismissAction : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {}
}
