/*
 * Logout action whose forceClearCache is false unless the caller passes true.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class LogoutAction(
    val forceClearCache: Boolean = false
) : Action()
