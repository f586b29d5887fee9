/*
 * Action recording whether the internet was connected when the app loaded.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class AppLoadAction(
         val internetConnected: Boolean
    ) : Action()
