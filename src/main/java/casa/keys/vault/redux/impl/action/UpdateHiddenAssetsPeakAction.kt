/*
 * Action carrying a device group id, which the declared type allows to be null.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class UpdateHiddenAssetsPeakAction(val deviceGroupId: String?) : Action()
