/*
 * Redux action whose only payload is an internet-connectivity flag passed at construction.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

class LightAppLoadAction(
    val internetConnected: Boolean
) : Action()
