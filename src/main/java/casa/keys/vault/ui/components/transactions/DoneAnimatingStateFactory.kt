/*
 * Creates a new mutable Boolean state that starts false each time it is invoked.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object DoneAnimatingStateFactory : () -> MutableState<Boolean> {
    override fun invoke() = mutableStateOf(value = false)
}
