/*
 * Wraps one SendWyreBioInfo in an action, and the data class compares instances by that value.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.sendwyre.SendWyreBioInfo
import casa.keys.vault.redux.Action

data class BioInfoUpdatedAction(
    val bioInfo: SendWyreBioInfo
): Action()
