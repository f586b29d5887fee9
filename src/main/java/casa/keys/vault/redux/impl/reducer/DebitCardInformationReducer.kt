/*
 * Copies the debit card information carried by a DebitCardInformationAction into CasaReduxState,
 * with no follow-up action.
 */
package casa.keys.vault.redux.impl.reducer

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Reducer
import casa.keys.vault.redux.ReduxState
import casa.keys.vault.redux.impl.CasaReduxState
import casa.keys.vault.redux.impl.action.DebitCardInformationAction

class DebitCardInformationReducer : Reducer() {
	override fun reduces(action: Action, reduxState: ReduxState?): Boolean {
		return action is DebitCardInformationAction && reduxState != null
	}

	override suspend fun reduce(
		reduxState: ReduxState,
		action: Action
	): Pair<ReduxState, Action?> {
		// reduces only checks for a non-null state, so a state of another type gets this far and
		// is rejected here.
		if (action !is DebitCardInformationAction || reduxState !is CasaReduxState)
			throw IllegalStateException("could not handle $action with $reduxState")
		return reduxState
			.copy(debitCardInfo = action.debitCardInfo) to null
	}

}
