/*
 * Reads the SendWyre limits already held in state without fetching them; any state that is not a
 * CasaReduxState throws ClassCastException.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.model.sendwyre.SendWyreAccountLimits
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState

fun KeysetDataLoadReducer.readSendWyreAccountLimits(reduxState: ReduxState): SendWyreAccountLimits? =
    (reduxState as CasaReduxState).sendWyreAccountLimits
