/*
 * Forwards whatever text the memo field currently holds to the confirm callback, with no check on
 * its content.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class MemoConfirmAction(private val onConfirm: Function1<String, Unit>, private val textState:
    MutableState<TextFieldValue>) : Function0<Unit> {
  override fun invoke() {
    onConfirm(textState.value.text)
  }
}
