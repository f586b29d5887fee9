/*
 * Wraps a ReduxState in an Action; as a plain class, instances compare by identity.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action
import casa.keys.vault.redux.ReduxState

class ReduxStateUpdatedAction(val reduxState: ReduxState) : Action()
