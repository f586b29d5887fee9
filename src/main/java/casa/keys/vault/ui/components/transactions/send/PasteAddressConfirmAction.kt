/*
 * Confirms the address typed into the shared field by handing its plain text to the callback.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class PasteAddressConfirmAction(
    private val textState: MutableState<TextFieldValue>,
    private val onConfirm: Function1<String, Unit>
) : Function0<Unit> {
  override fun invoke() {
    val text = textState.value.text
    // Empty text is ignored, so confirming then does nothing.
    if (text.isNotEmpty()) {
      onConfirm(text)
    }
  }
}
