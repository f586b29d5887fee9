/*
 * Replaces the state in the ObjectRef with the JSON saved under "redux_state", falling back to a
 * default CasaReduxState when it is absent or unparsable. Only parse failures are logged.
 */
package casa.keys.vault.redux.impl

import casa.keys.vault.safeMessage
import casa.keys.vault.toolbox.JsonParser

import kotlin.jvm.internal.Ref

fun CasaReduxStore.loadLightState(state: Ref.ObjectRef<CasaReduxState>) {
    state.element = dataStore.getString("redux_state")?.let {
        try {
            JsonParser.deserialize(it, CasaReduxState::class) as CasaReduxState
        } catch (e: Exception) {
            CasaReduxStore.logger.error(e.safeMessage, e)
            CasaReduxState()
        }
    } ?: CasaReduxState()
}
