package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

/** Action carrying a single map of string values */
internal data class GenericDataUpdateNotification(val data: Map<String, String>) : Action()
