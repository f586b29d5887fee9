/*
 * Supplies a dialog dismiss callback that ignores the dialog and does nothing.
 */
package casa.keys.vault.ui.components

import android.content.DialogInterface

internal object SilverUpsellDialogDismiss : (DialogInterface) -> Unit {
  override fun invoke(it: DialogInterface) {}
}
