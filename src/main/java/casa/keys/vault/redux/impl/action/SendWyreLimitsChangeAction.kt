/*
 * Wraps a SendWyreLimits value in an Action with value equality.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.SendWyreLimits
import casa.keys.vault.redux.Action

data class SendWyreLimitsChangeAction(val sendWyreLimits: SendWyreLimits) : Action()
