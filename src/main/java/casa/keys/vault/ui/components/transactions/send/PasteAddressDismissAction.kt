/*
 * Wraps a dismiss callback as a no-argument action and calls it unchanged.
 */
package casa.keys.vault.ui.components.transactions.send

class PasteAddressDismissAction(private val onDismiss: Function0<Unit>) : Function0<Unit> {
  override fun invoke() {
    onDismiss()
  }
}
