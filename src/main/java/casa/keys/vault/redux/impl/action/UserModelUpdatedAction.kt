/*
 * Carries an updated User as a plain Action rather than an authenticated one.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.User
import casa.keys.vault.redux.Action

data class UserModelUpdatedAction(val user: User): Action()
