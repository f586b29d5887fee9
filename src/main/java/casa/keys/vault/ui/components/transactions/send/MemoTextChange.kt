/*
 * Stores each edited field value, including its cursor and selection, back into the shared memo
 * text state.
 */
package casa.keys.vault.ui.components.transactions.send

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

class MemoTextChange(private val textState: MutableState<TextFieldValue>) : Function1<TextFieldValue, Unit> {
  override fun invoke(value: TextFieldValue) {
    textState.value = value
  }
}
