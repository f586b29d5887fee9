/*
 * Action carrying one Boolean that says whether testnet is selected for the app coin.
 */
package casa.keys.vault.redux.impl.action

import casa.keys.vault.redux.Action

data class UpdateAppCoinAction(val testNetSelected: Boolean) : Action()
