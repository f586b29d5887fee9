/*
 * Reads plain text from the clipboard, shows it in the address field and confirms it in the same
 * step, without a separate confirm press.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.input.TextFieldValue

class PasteAddressPasteAction(
    private val clipboardManager: ClipboardManager,
    private val textState: MutableState<TextFieldValue>,
    private val onConfirm: Function1<String, Unit>
) : Function0<Unit> {
  override fun invoke() {
    val text = clipboardManager.getText()?.text
    // An empty or absent clipboard leaves both the field and the callback untouched.
    if (text != null && text.isNotEmpty()) {
      textState.value = TextFieldValue(text)
      onConfirm(text)
    }
  }
}
