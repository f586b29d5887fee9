/*
 * Starting value false for the saveable flag that runs genPayKeyIfNotSetup only once.
 */
package casa.keys.vault.activity

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object HasPayBeenGeneratedState : Function0<MutableState<Boolean>> {
   override fun invoke(): MutableState<Boolean> {
      return mutableStateOf(false)
   }
}
