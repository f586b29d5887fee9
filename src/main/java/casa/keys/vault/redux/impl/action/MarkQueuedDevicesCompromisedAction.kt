/*
 * Action with an optional deviceId, which is null when omitted.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class MarkQueuedDevicesCompromisedAction(
    val deviceId: String? = null
) : Action()
