/*
 * Action carrying a list of RecoveryDataReset values, and data-class equality compares the whole
 * list.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.model.RecoveryDataReset
import casa.keys.vault.redux.Action

data class UpdateRecoveryDataResetsAction(val recoveryDataResets: List<RecoveryDataReset>) : Action()
